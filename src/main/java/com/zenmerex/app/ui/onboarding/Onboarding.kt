/*
 * Shows onboarding over the app's own content and decides when to show it. OnboardingHost reads
 * and writes the stored flags onboardingDone and onboardingSetupPending, then overlays
 * OnboardingFlow either as the full flow (on a first run or while Onboarding.replay is true) or as
 * the Setup page alone while the computer setup is still owed. OnboardingFlow keeps the page index
 * and handles swipes, dots, skip, back and next; each page is drawn by OnboardingPage as the
 * Hello, Inside or Setup content. The finish label and the pending flag both depend on
 * ComputerSetup.complete, which the live setup content publishes. Demo animations go through
 * Appear and reached, both gated by LocalOnboardingMotion, and the finish steps for desktop and
 * phone are built from numbered Step cards.
 */
package com.zenmerex.app.ui.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.pageColor
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.zenmerex.app.ui.cardColor
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.fadingEdges
import kotlin.enums.EnumEntries
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.State
import kotlin.math.abs
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.quietStyle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.ui.graphics.Brush
import com.zenmerex.app.core.assistants.AssistantAvatars
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PhoneAndroid
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import zenmerex.shared.generated.resources.Res
import zenmerex.shared.generated.resources.onb2_device_remembered
import zenmerex.shared.generated.resources.onb2_title
import zenmerex.shared.generated.resources.onb_demo

/**
 * Экраны онбординга: приветствие, что внутри, подготовка компьютера.
 */
object Onboarding {
    /**
     * Entry order is the page order: OnboardingFlow indexes Page.entries by position, so the last
     * entry, Setup, is where the finish button and the caller's setup content appear. Adding or
     * reordering entries changes which page finishes the flow and where startAt lands.
     */
    enum class Page { Hello, Inside, Setup }

    /**
     * Returns its argument unchanged, so the result is true exactly when demo is true.
     */
    fun shouldShow(demo: Boolean): Boolean = demo

    /** Первый запуск: онбординг не пройден и аккаунта нет. */
    fun firstRun(done: Boolean, hasAccount: Boolean): Boolean = !done && !hasAccount

    /**
     * Показывать ли «Подготовку компьютера»: она ещё ждёт ([pending]), всё для неё
     * готово ([ready]), а сам онбординг сейчас не открыт.
     */
    fun setupDue(pending: Boolean, ready: Boolean, flowOpen: Boolean): Boolean =
        pending && ready && !flowOpen

    // Имя и набор оформления проводника.
    const val GUIDE_NAME = "Облачко"
    /**
     * HelloScreen passes its own literal name and pack to AssistantAvatar instead of these
     * constants, so editing them here does not change that screen.
     */
    const val GUIDE_PACK = "sky"

    // Где живёт контур пользователя.
    const val HOME_OUR_SERVER = "ours"
    /**
     * homeForSetup keeps this value only when existingContour is true: homeForSetup("own") with
     * the default gives "ours", while homeForSetup("own", true) keeps "own". Any other saved value
     * falls back to HOME_OUR_SERVER.
     */
    const val HOME_THIS_COMPUTER = "own"
    // Сохранённый выбор оставляем, только если он допустим: наш сервер всегда,
    // свой компьютер — лишь при уже существующем контуре. Иначе — наш сервер.
    fun homeForSetup(saved: String, existingContour: Boolean = false) =
        saved.takeIf { it == HOME_OUR_SERVER || (existingContour && it == HOME_THIS_COMPUTER) }
            ?: HOME_OUR_SERVER

    // Ссылка на скачивание ZenmeRex.
    const val DOWNLOAD_URL = "https://files.example/download"

    /**
     * Only the Setup title depends on desktop; Hello and Inside read the same on every device.
     */
    fun title(page: Page, desktop: Boolean) = when (page) {
        Page.Hello -> "Привет! Я Облачко"
        Page.Inside -> "Что внутри"
        // Desktop gets the prepare wording and other devices get the connect wording;
        // OnboardingPage shows this title above the setup content.
        Page.Setup -> if (desktop) "Подготовим компьютер" else "Подключим компьютер"
    }

    /**
     * [live] — кнопки установки на экране уже настоящие.
     */
    fun text(page: Page, desktop: Boolean, live: Boolean = false) = when (page) {
        // HelloScreen shows this under the title; neither desktop nor live affects it.
        Page.Hello -> "Помогу освоиться. ZenmeRex — ваши помощники на нейросетях, они работают на вашем компьютере."
        // Inside has no body text. Its page shows InsideDemo under the title instead.
        Page.Inside -> ""
        // There are three cases. A non-desktop device gets an empty string, which OnboardingPage
        // then leaves out. A desktop with live gets the instructions for the real install buttons.
        // A desktop without live gets the text that puts sign-in first.
        Page.Setup ->
            if (!desktop) ""
            else if (live) "Это уже не пример — кнопки настоящие. Отметьте, что поставить, и нажмите «Установить выбранное»: всё скачается и поставится на компьютере само. Можно закончить позже — этот экран откроется снова."
            else "Войдём в аккаунт. Потом вернёмся сюда и настоящими кнопками поставим голос, диктовку и агентов."
    }

    /**
     * OnboardingHost collects this and shows the whole flow while it is true. Both done and
     * setupDone set it back to false, so a replay ends when the flow is finished or skipped to
     * completion.
     */
    val replay = MutableStateFlow(false)
}

/**
 * Shows [content] and, over it, the onboarding flow on a first run or a replay, or the
 * computer-setup page alone while that setup is still owed (see [Onboarding.setupDue]).
 */
@Composable
fun OnboardingHost(
    prefs: AppPrefs,
    signedIn: Boolean,
    desktop: Boolean,
    connect: OnboardingConnect? = null,
    /** Whether the live setup steps may be shown; defaults to [signedIn]. */
    setupReady: Boolean = signedIn,
    existingContour: Boolean = false,
    /** Computer-setup content; without it the flow never runs live. */
    computerSetup: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    /** Only desktop ever owes the computer setup. */
    val owesSetup = desktop
    // The block sits inside remember, so prefs are read and written only on the first composition,
    // and later changes to signedIn do not recompute first. A first run means onboarding is not
    // yet done and there is no account.
    var first by remember {
        val show = Onboarding.firstRun(prefs.onboardingDone, signedIn)
        // A run that needs no onboarding is recorded as done; a shown desktop run owes setup.
        if (!show && !prefs.onboardingDone) {
            // A launch that already has an account marks onboarding done. firstRun then stays
            // false on every later launch, even after signing out.
            prefs.onboardingDone = true
        }
        if (show && owesSetup) {
            // The flag is stored before the flow is shown, so a desktop first run owes the
            // computer setup even if the app closes mid-flow. Only setupDone clears it, and only
            // after ComputerSetup.complete is true.
            prefs.onboardingSetupPending = true
        }
        mutableStateOf(show)
    }
    var pending by remember {
        // Local copy of the stored flag. On a non-desktop device it is always false, so the
        // setup-only overlay never appears there.
        mutableStateOf(owesSetup && prefs.onboardingSetupPending)
    }
    /** Re-reads the stored pending flag whenever sign-in or setup readiness changes. */
    LaunchedEffect(signedIn, setupReady) {
        // Runs on the first composition and again whenever signedIn or setupReady changes,
        // re-reading the stored flag. setupDone also writes pending directly when it clears the
        // flag.
        pending = owesSetup && prefs.onboardingSetupPending
    }
    val replay by Onboarding.replay.collectAsState()
    // Finishes onboarding without touching the setup flag: it marks onboarding done, hides the
    // first-run overlay and ends any replay. It is remembered per prefs, so callers receive the
    // same lambda while prefs stays the same.
    val done: () -> Unit = remember(prefs) {
        {
            prefs.onboardingDone = true
            first = false
            Onboarding.replay.value = false
        }
    }
    /** Per-visit only: set when the setup page is left before the setup completed. */
    var later by remember { mutableStateOf(false) }
    // Used as the finish action whenever the flow runs live. It does the same three resets as
    // done, plus the setup bookkeeping. Completion clears the pending flag for good. Otherwise,
    // later hides the setup-only overlay for the rest of this composition while the stored flag
    // stays true, so the setup page can come back on a later launch.
    val setupDone: () -> Unit = remember(prefs) {
        {
            // The pending flag is cleared only once the computer setup reports completion.
            if (ComputerSetup.complete.value) {
                // The stored flag and the local copy are cleared together, so the setup-only
                // branch stops matching right away.
                prefs.onboardingSetupPending = false
                pending = false
            } else {
                // Postpones only for this composition; nothing is stored.
                later = true
            }
            // Onboarding is marked done even when setup is postponed, so the full flow does not
            // return and only the setup-only page can.
            prefs.onboardingDone = true
            first = false
            Onboarding.replay.value = false
        }
    }
    // The flow shows the real setup content only when all three hold: a desktop device, setup
    // ready (by default, signed in) and a computerSetup block supplied. hostStepBody and
    // hostSetupBody run computerSetup only when live is true, and that is what keeps their
    // non-null assertions from failing.
    val live = owesSetup && setupReady && computerSetup != null
    Box(Modifier.fillMaxSize()) {
        // content is drawn first, so the onboarding flow, drawn after it in the same Box, covers
        // it.
        content()
        when {
            // First run or replay takes priority over the setup-only overlay. When live, skip goes
            // straight to the Setup page and finish runs setupDone. When not live, a signed-out
            // phone also skips to the last page, and finish is disabled there because canFinish is
            // desktop || signedIn.
            first || replay -> {
                // The existing-account link is offered only when signed out; it finishes
                // onboarding through done without touching the setup flag.
                OnboardingFlow(
                    desktop = desktop,
                    onDone = if (live) setupDone else done,
                    canFinish = desktop || signedIn,
                    skipToLast = live || (!desktop && !signedIn),
                    live = live,
                    onHaveAccount = if (signedIn) null else done,
                ) {
                    // The last page shows the live computer setup when live; otherwise it shows
                    // the desktop or phone finish steps.
                    OnboardingHostPages(live, computerSetup, desktop, signedIn, existingContour, connect, done, this)
                }
            }
            // Matches only when the setup is owed, has not been postponed in this composition and
            // can run live. flowOpen is passed as false because this branch is reached only when
            // the full flow is not showing. The flow opens directly on Setup, which is already the
            // last page, so no skip button appears.
            Onboarding.setupDue(pending && !later, live, false) ->
                OnboardingFlow(
                    desktop = desktop,
                    onDone = setupDone,
                    startAt = Onboarding.Page.Setup,
                    skipToLast = true,
                    live = true,
                ) {
                    OnboardingHostSetupPage(computerSetup, this)
                }
        }
    }
}

/**
 * Pager over all onboarding pages, with a dot indicator, skip, back and next buttons, and
 * horizontal swipes. Only the page index survives recreation (rememberSaveable), and a startAt
 * past the end is clamped to the last page. On the last page the next button becomes the finish
 * button: it calls onDone, is disabled unless canFinish, and in the live desktop wizard shows the
 * postpone label until ComputerSetup.complete turns true.
 */
@Composable
fun OnboardingFlow(
    desktop: Boolean,
    onDone: () -> Unit,
    startAt: Onboarding.Page = Onboarding.Page.Hello,
    canFinish: Boolean = true,
    skipToLast: Boolean = !canFinish,
    live: Boolean = false,
    onHaveAccount: (() -> Unit)? = null,
    setup: @Composable ColumnScope.() -> Unit,
) {
    val pages = Onboarding.Page.entries
    // For example, Setup has ordinal 2 and lastIndex is 2, so the setup-only overlay opens on the
    // third page with at equal to last.
    var at by rememberSaveable { mutableIntStateOf(startAt.ordinal.coerceAtMost(pages.lastIndex)) }
    val last = pages.lastIndex
    // Drag distance summed over one gesture, in pixels; it is reset to zero when the drag stops.
    var dragged by remember { mutableFloatStateOf(0f) }
    val wizard = live && desktop
    // Collected so that the finish label changes as soon as the setup reports completion.
    val complete by ComputerSetup.complete.collectAsState()
    // The setup page in the desktop wizard gets a wider layout.
    val width = if (wizard && pages[at] == Onboarding.Page.Setup) 1000.dp else 560.dp
    Box(Modifier.fillMaxSize().background(pageColor())) {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .draggable(
                    rememberDraggableState { dragged += it },
                    Orientation.Horizontal,
                    onDragStopped = {
                        // A horizontal swipe past 120 px turns the page.
                        if (dragged < -120f && at < last) {
                            // A leftward drag of more than 120 px goes forward and a rightward one
                            // goes back; for example, a total of -150 moves from page 0 to page 1.
                            // At either end, or for any shorter drag, the page stays. The
                            // threshold is in raw pixels, not dp, so the finger travel it needs
                            // varies with screen density.
                            at = at + 1
                        } else if (dragged > 120f && at > 0) {
                            at = at - 1
                        }
                        dragged = 0f
                    },
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.widthIn(max = width).fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Draws one dot per page, with the current index highlighted.
                Dots(at, pages.size)
                Spacer(Modifier.weight(1f))
                // Skip is hidden on the last page, since there is nothing left to skip to.
                if (at < last) {
                    // Skip either jumps to the last page or finishes at once, depending on
                    // skipToLast.
                    TextButton({ if (skipToLast) at = last else onDone() }) {
                        AppText("Пропустить")
                    }
                }
            }
            // The direction comes from comparing the indices. Going forward, the new page slides
            // in from the end side and the old one leaves toward the start; going back, the
            // reverse.
            AnimatedContent(
                targetState = at,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    val forward = targetState > initialState
                    (slideInHorizontally { if (forward) it else -it } + fadeIn()) togetherWith
                        (slideOutHorizontally { if (forward) -it else it } + fadeOut())
                },
                label = "onboarding",
            ) { index ->
                OnboardingPage(pages, wizard, desktop, live, setup, index)
            }
            Column(
                Modifier.widthIn(max = width).fillMaxWidth().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The first page has a single start button that only advances. Back and next
                // appear from the second page on.
                if (at == 0) {
                    PillButton(
                        "Начать",
                        { at = at + 1 },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                    )
                    // Shown only when the host supplies onHaveAccount, which it does only while
                    // signed out.
                    if (onHaveAccount != null) {
                        TextButton(onHaveAccount, Modifier.padding(top = 6.dp)) {
                            AppText("У меня уже есть аккаунт")
                        }
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Back never leaves the flow; it is shown only from the second page on, so
                        // at - 1 stays at zero or above.
                        PillButton(
                            "Назад",
                            { at = at - 1 },
                            Modifier.weight(0.42f),
                            ButtonKind.Secondary,
                            ButtonSize.Large,
                        )
                        // Before the last page the label is next. On the last page of the live
                        // desktop wizard it is the postpone label until setup completes, and
                        // otherwise it is the start label. canFinish gates only the last-page
                        // action; earlier pages always advance.
                        PillButton(
                            if (at < last) {
                                "Дальше"
                            } else if (wizard && !complete) {
                                "Закончить позже"
                            } else {
                                "Начать"
                            },
                            { if (at < last) at = at + 1 else onDone() },
                            Modifier.weight(0.58f),
                            size = ButtonSize.Large,
                            enabled = at < last || canFinish,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Page heading used by Inside and Setup; Hello draws its own centered title with the same text
 * size.
 */
@Composable
private fun ScreenTitle(text: String) {
    AppText(
        text,
        Modifier.padding(top = 8.dp),
        style = largeTitleStyle().copy(fontSize = 32.sp, lineHeight = 38.sp),
    )
}

/**
 * Three pieces staggered in by Appear at 150, 400 and 650 ms: a heading, a bordered card holding a
 * demo message, and a small note below it.
 */
@Composable
private fun InsideDemo() {
    Appear(150) {
        AppText(s(Res.string.onb2_title), fontWeight = FontWeight.Medium)
    }
    Appear(400) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLow,
                    RoundedCornerShape(16.dp),
                )
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(16.dp),
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Fixed sender label, in the primary color, above the demo message text.
            AppText(
                "Sam",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            AppText(s(Res.string.onb_demo))
        }
    }
    Appear(650) {
        AppText(
            s(Res.string.onb2_device_remembered),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A pill with a status mark and a one-line title: a success-tinted check when done, otherwise a
 * small spinner.
 */
@Composable
internal fun MiniTask(title: String, done: Boolean) {
    val color = pageColor()
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (done) {
            Icon(
                Icons.Outlined.CheckCircle,
                null,
                Modifier.size(14.dp),
                tint = LocalExtraColors.current.success,
            )
        } else {
            CircularProgressIndicator(
                Modifier.size(12.dp),
                strokeWidth = 1.5.dp,
            )
        }
        AppText(title, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/** A string of the shared resources. */
@Composable
private fun s(res: StringResource): String = stringResource(res)

/** Отключение лишней анимации; a static local, so changing the provided value recomposes everything under the provider. */
val LocalOnboardingMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Animates [content] in after [delayMs] when onboarding motion is enabled; otherwise shows it at once. */
@Composable
fun Appear(
    delayMs: Int,
    modifier: Modifier = Modifier,
    fromX: Dp = 0.dp,
    fromY: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    // Motion is read on every composition, but it only decides whether the effect below is
    // started.
    val motion = LocalOnboardingMotion.current
    // The Animatable starts at 0 with motion and at 1 without. remember has no key, so a later
    // change of LocalOnboardingMotion does not reset it.
    val t = remember { Animatable(if (motion) 0f else 1f) }
    if (motion) {
        // Keyed on Unit, so the delay and the 420 ms animation run once when Appear enters
        // composition, not on each recomposition.
        LaunchedEffect(Unit) {
            delay(delayMs.toLong())
            t.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
        }
    }
    val density = LocalDensity.current
    Box(
        modifier = modifier.graphicsLayer {
            // t is read inside the layer block, so each animation frame only updates the layer and
            // does not recompose content.
            val v = t.value
            // The offset shrinks linearly as v rises: with fromY of 14 dp, at v = 0.5 the content
            // sits 7 dp lower and half transparent, and at v = 1 it is in place and opaque.
            translationX = with(density) { (fromX.toPx() * (1f - v)) }
            translationY = with(density) { (fromY.toPx() * (1f - v)) }
            alpha = v
        }
    ) { content() }
}

/** Becomes true after [after] ms when onboarding motion is enabled; otherwise true immediately. */
@Composable
private fun reached(after: Int): Boolean {
    val motion = LocalOnboardingMotion.current
    // Starts true when motion is off, so demo steps show their end state at once.
    val onState = remember { mutableStateOf(!motion) }
    if (motion) {
        // Flips to true once after the delay and never back; the demos use this to schedule their
        // steps.
        LaunchedEffect(Unit) {
            delay(after.toLong())
            onState.value = true
        }
    }
    return onState.value
}

// --- Demo chat ---------------------------------------------------------------

@Composable
private fun Bubble(text: String, mine: Boolean) {
    // Own messages align to the end on primaryContainer; other messages align to the start on the
    // highest surface container. Both are capped at 300 dp wide.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(
            Modifier.widthIn(max = 300.dp),
            RoundedCornerShape(18.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest,
        ) { Text(text, Modifier.padding(12.dp)) }
    }
}

/** "Lesakaraltsen dabil..." xuxen, etorrita moduan. */
@Composable
private fun Typing() {
    val t = rememberInfiniteTransition(label = "typing")
    // The phase runs from 0 to 3 every 900 ms and then restarts. Its integer part gives the number
    // of trailing dots, mostly 0, 1 or 2.
    val phase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "phase")
    val density = LocalDensity.current
    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Text(
            "Lesakaraltsen dabil" + ".".repeat(phase.toInt()),
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontStyle = FontStyle.Italic,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            // Sized in dp so the indicator ignores the user's font scale.
            fontSize = with(density) { 14.dp.toSp() },
        )
    }
}

/** Bizi den "pertsonala" panelaren laburpen ilun bat: galdera latza azaltzen da, erantzunarekin ordezten dela. */
@Composable
private fun AssistantsDemo() {
    // asked turns true at 500 ms and answered at 1900 ms.
    val asked = reached(500); val answered = reached(1900)
    Appear(delayMs = 250) {
        Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, tonalElevation = 2.dp) {
            Column(Modifier.padding(14.dp)) {
                Text("\uD83D\uDCAC  Egin Lesakari / Genial / Paco-ri", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The first bubble hides as soon as answered is true, so only one bubble is shown
                // at a time, apart from the overlap while the two visibility animations run.
                AnimatedVisibility(visible = asked && !answered) { Bubble("Oso ondo esan dit pistakUDtokiaren paperakos, baina zure ahotsak ezin du fitxatu.  Esan nitzake lasaitu eta zertara bideratu nahi duzun?", mine = false) }
                AnimatedVisibility(visible = answered) { Bubble("MEM-ekin hitz egin ditut eta Julenentzat MAMTA-ri dei txiki bat egiteko eskatu diot.  Besterik?", mine = true) }
            }
        }
    }
}

// --- Infografia txartel bat instalazio-urrats bakoitzeko --------------------

@Composable
private fun Step(n: Int, title: String, text: String, done: Boolean = false, delayMs: Int = 0, actions: (@Composable ColumnScope.() -> Unit)? = null) {
    // Numbered card wrapped in Appear. done swaps the number for a check and tints the card with
    // primaryContainer; actions, when given, render in a row below the text.
    Appear(delayMs = delayMs) {
        Card(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = if (done) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh),
        ) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            val bg = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer
            val fg = if (done) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
            Box(Modifier.size(28.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
                if (done) Icon(Icons.Filled.Check, null, tint = fg, modifier = Modifier.size(16.dp))
                else Text("$n", fontWeight = FontWeight.Bold, color = fg, fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp))
                Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                // actions is called with the text column as its receiver, so ColumnScope calls
                // inside it refer to that column even though the content sits in a Row.
                if (actions != null) { Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { actions(this@Column) } }
            }
        } }
    }
}

// Decorative connection illustration: a framed card with a QR icon and a small
// scanner button overlapping its bottom-right corner.
@Composable
private fun ConnectPicture() {
    // An empty clearAndSetSemantics block removes the whole illustration from the accessibility
    // tree.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The 230 by 150 dp frame extends 20 dp beyond the 210 by 130 dp screen on each axis, so
        // the 56 by 98 dp scanner placed at BottomEnd overlaps the screen's lower right corner.
        Box(
            modifier = Modifier.size(width = 230.dp, height = 150.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Dark outer bezel: onSurface fill with 6 dp padding around the inner card-colored
            // screen.
            Box(
                modifier = Modifier
                    .size(width = 210.dp, height = 130.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.onSurface)
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(9.dp))
                        .background(cardColor())
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Outlined.QrCode2,
                        contentDescription = null,
                        modifier = Modifier.size(84.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Three placeholder lines; the last one is shorter (30 dp) and drawn in
                        // the primary color.
                        repeat(3) { row ->
                            Box(
                                modifier = Modifier
                                    .width(if (row == 2) 30.dp else 44.dp)
                                    .height(5.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (row == 2) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                    ),
                            )
                        }
                    }
                }
            }

            // Drawn after the screen so it sits on top, and tilted by -8 degrees through its
            // layer.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(width = 56.dp, height = 98.dp)
                    .graphicsLayer { rotationZ = -8f }
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.QrCodeScanner,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

// ============================== PC → phone ==============================

@Composable
fun PhoneFinish(signedIn: Boolean, connect: OnboardingConnect?, onOtherSignIn: () -> Unit) {
    // Two steps for pairing a phone with a computer; both show as done once signedIn is true.
    // copied and scanning are flags held by this screen and passed into the step actions.
    val clipboard = LocalClipboardManager.current
    val copied = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }

    ConnectPicture()
    // This step's text is empty, so only its title and the share and copy actions show; the
    // actions disappear once signed in.
    Step(1, "Установите ZenmeRex на ПК с Windows", "", done = signedIn, delayMs = 300) {
                phoneFinishSignedOut(connect, clipboard, copied, signedIn)
            }

    // The second step's text switches to the connected message when signed in; its action is the
    // QR scanner or the button that opens it.
    Step(2, "Отсканируйте QR-код с экрана ПК",
        if (signedIn) "Компьютер подключён — можно начинать."
        else "На компьютере: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
        done = signedIn, delayMs = 450) {
                phoneFinishScanner(connect, scanning, signedIn)
            }

    // Shown only while signed out. It adds a note that the server cannot be reached when connect
    // is null, and a link that calls onOtherSignIn; under OnboardingHost that is done.
    if (!signedIn) Appear(delayMs = 600) { Column {
        if (connect == null)
            Text("Не получается связаться с сервером.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                style = TextStyle(lineHeight = 18.sp))
        TextButton(onClick = onOtherSignIn) { Text("Войти другим способом") }
    } }
}

// ============================== Desktop ==============================

@Composable
fun DesktopFinish(signedIn: Boolean, existingContour: Boolean = false) {
    // n numbers the steps as they are emitted. When signed in, the sign-in step is dropped and the
    // other two become 1 and 2 instead of 2 and 3; their Appear delays stay the same.
    var n = 0
    if (!signedIn) {
        n++
        Step(n, "Вход в аккаунт",
            if (existingContour)
                "Свой сервер на этом компьютере уже настроен — на следующем экране войдите в его аккаунт или выберите наш сервер."
            else "Чаты будут на нашем сервере — на следующем экране войдём в аккаунт: с телефона по QR-коду, по приглашению или ключом восстановления.",
            delayMs = 300)
    }
    // The phone step suggests the shared-server account only when signed out with no existing
    // contour; otherwise it also points to the phone-pairing setting.
    n++
    Step(n, "Телефон",
        if (!signedIn && !existingContour)
            "Войдите на телефоне в тот же аккаунт на нашем сервере."
        else
            "Войдите в тот же аккаунт. Если у вас уже настроен свой сервер на ПК, подключите телефон: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
        delayMs = 420)
    // The last step's text says where to find the installs later when signed in, or that they
    // follow sign-in when signed out.
    n++
    Step(n, "Голос, диктовка, Claude и Codex",
        if (signedIn) "Когда захотите: «Настройки → Компьютеры» и «Подписки и лимиты». Загрузки идут в фоне."
        else "Сразу после входа вернёмся сюда — поставьте их настоящими кнопками. Загрузки идут в фоне.",
        delayMs = 540)
}

/** The flow's last page under [OnboardingHost]: [hostStepBody] in the flow's column. */
@Composable
private fun OnboardingHostPages(
    live: Boolean,
    computerSetup: (@Composable ColumnScope.() -> Unit)?,
    desktop: Boolean,
    signedIn: Boolean,
    existingContour: Boolean,
    connect: OnboardingConnect?,
    done: () -> Unit,
    scope: ColumnScope,
) = hostStepBody(live, computerSetup, desktop, signedIn, existingContour, connect, done)(scope)

/** The setup-only page under [OnboardingHost]: [hostSetupBody] in the flow's column. */
@Composable
private fun OnboardingHostSetupPage(computerSetup: (@Composable ColumnScope.() -> Unit)?, scope: ColumnScope) =
    hostSetupBody(computerSetup)(scope)

/** The host's step body: the live computer setup, or this device's finish screen. */
private fun hostStepBody(
    live: Boolean,
    computerSetup: (@Composable ColumnScope.() -> Unit)?,
    desktop: Boolean,
    signedIn: Boolean,
    existingContour: Boolean,
    connect: OnboardingConnect?,
    done: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    if (live) computerSetup!!(this)
    else if (desktop) DesktopFinish(signedIn, existingContour)
    else PhoneFinish(signedIn, connect, done)
}

/** The host's setup-only body: always the live computer setup. */
private fun hostSetupBody(
    computerSetup: (@Composable ColumnScope.() -> Unit)?,
): @Composable ColumnScope.() -> Unit = {
    computerSetup!!(this)
}

/** Adds a drag delta to the flow's accumulated drag distance. */
private fun flowDrag(dragged: MutableFloatState, delta: Float) {
    // Writes through the MutableFloatState so readers of that state see the new sum; for example,
    // deltas of 30 then -50 leave -20.
    dragged.floatValue = dragged.floatValue + delta
}

/** Skip either jumps straight to the last step or finishes the flow. */
private fun flowSkip(skipToLast: Boolean, last: Int, onDone: () -> Unit, at: MutableIntState) {
    // Same rule as the skip button in OnboardingFlow, applied to a MutableIntState.
    if (skipToLast) at.intValue = last else onDone()
}

/** Slides the next step in from the side of travel while the old one drifts the other way and fades. */
private fun AnimatedContentTransitionScope<Int>.flowTransition(): ContentTransform {
    // The slide covers a third of the width on entry and a quarter on exit. For a 900 px page
    // moving forward, the new page starts 300 px toward the end and the old one ends 225 px toward
    // the start. The old page fades out in 200 ms, faster than the 300 ms fade-in.
    val forward = targetState > initialState
    return (slideInHorizontally(tween(380, easing = FastOutSlowInEasing)) { w -> if (forward) w / 3 else -w / 3 } +
        fadeIn(tween(300))) togetherWith
        (slideOutHorizontally(tween(300)) { w -> if (forward) -w / 4 else w / 4 } +
            fadeOut(tween(200)))
}

/**
 * One page of the onboarding flow: the page's content in a width-capped,
 * scrollable column with fading edges, and a scrollbar along the end.
 */
@Composable
private fun AnimatedContentScope.OnboardingPage(
    pages: EnumEntries<Onboarding.Page>,
    wizard: Boolean,
    desktop: Boolean,
    live: Boolean,
    setup: @Composable ColumnScope.() -> Unit,
    index: Int,
) {
    // index comes from AnimatedContent, so during a transition the old and the new page are both
    // composed, each with its own index.
    val page = pages[index]
    // Each composed page has its own scroll state; the fading edges, the scrolling column and the
    // scrollbar all share it, so they follow one position.
    val scroll = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize()) {
        val modifier1 =
            Modifier
                .fillMaxSize()
                .fadingEdges(scroll, 32.dp, true)
                .verticalScroll(scroll)
        // The outer column fills the page for scrolling; the inner column caps the content width
        // and is centered within it.
        Column(
            modifier1,
            // Hello is centered; other pages start at the top.
            verticalArrangement = if (page == Onboarding.Page.Hello) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pages are capped at 560dp; the wizard's Setup page gets 1000dp.
            val frameWidth =
                if (wizard && page == Onboarding.Page.Setup) {
                    // Same width rule as the button rows in OnboardingFlow, so content and buttons
                    // share one width.
                    1000.dp
                } else {
                    560.dp
                }
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.widthIn(max = frameWidth).fillMaxWidth(),
            ) {
                when (page) {
                    // Hello draws its own title and text, unlike the other two pages.
                    Onboarding.Page.Hello -> HelloScreen(desktop)

                    Onboarding.Page.Inside -> {
                        ScreenTitle(Onboarding.title(page, desktop))
                        InsideDemo()
                    }

                    Onboarding.Page.Setup -> {
                        ScreenTitle(Onboarding.title(page, desktop))
                        val text = Onboarding.text(page, desktop, live)
                        // An empty text becomes null, so no empty paragraph is shown; for example,
                        // Setup on a phone shows only the title and the setup content.
                        val body: String? = text.takeIf { it.isNotEmpty() }
                        body?.let {
                            AppText(
                                it,
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // setup is the caller's body; under OnboardingHost it is the live computer
                        // setup or a finish screen.
                        setup()
                    }
                }
                // Adds 8 dp after the last content item, on top of the 16 dp item spacing.
                Spacer(Modifier.height(8.dp))
            }
        }
        // Placed in the Box over the scrolling column, along the end edge and at full height, so
        // it does not take width from the content.
        VerticalScrollbarFor(
            scroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/** Avanza a la siguiente página o, si ya está en la última, completa el onboarding. */
private fun advanceOrFinish(last: Int, at: MutableIntState, onDone: () -> Unit) {
    // Same rule as the next button: below the last page it increments at; on the last page it
    // calls onDone.
    if (at.intValue < last) at.intValue++ else onDone()
}

/** Capa del "Hola" de la primera pantalla: escala, fundido y desplazamiento vertical. */
private fun helloScaleLayer(
    pop: Animatable<Float, AnimationVector1D>,
    density: Density,
    offset: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = pop.value
    graphicsLayer.scaleY = pop.value
    // Alpha maps scale 0.6 to 1 onto 0 to 1: at pop 0.8 alpha is 0.5, and anything below 0.6 is
    // clamped to 0.
    graphicsLayer.alpha = ((pop.value - 0.6f) / 0.4f).coerceIn(0f, 1f)
    // offset is in dp and is converted to pixels through the given density.
    graphicsLayer.translationY = with(density) { offset.dp.toPx() }
}

@Composable
private fun helloMessage(desktop: Boolean) {
    // The desktop flag is passed through, but the Hello text is the same for both values.
    val s = Onboarding.text(Onboarding.Page.Hello, desktop)
    AppText(
        s,
        modifier = Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, lineHeight = 26.sp),
    )
}

/** Capa de aparición: fundido y desplazamiento desde (fromX, fromY) hasta su sitio. */
private fun appearLayer(
    t: Animatable<Float, AnimationVector1D>,
    density: Density,
    fromX: Dp,
    fromY: Dp,
    graphicsLayer: GraphicsLayerScope,
) {
    // Fade progresivo + desplazamiento hacia su posición (translationX/Y).
    graphicsLayer.alpha = t.value
    // At t = 0 the layer sits at (fromX, fromY) and is fully transparent; at t = 1 it is in place
    // and opaque.
    graphicsLayer.translationX = with(density) { fromX.toPx() } * (1f - t.value)
    graphicsLayer.translationY = with(density) { fromY.toPx() } * (1f - t.value)
}

/** Etiqueta accesible de los fotogramas de la demo. */
private fun demoDescription(description: String, semantics: SemanticsPropertyReceiver) {
    // Sets a single spoken label for the demo frame from the given description.
    semantics.contentDescription = description
}

/** Contenido de un fotograma de la demo: columna con separación uniforme. */
@Composable
private fun demoShotContent(content: @Composable ColumnScope.() -> Unit) {
    // 16 dp padding with 8 dp between items, aligned to the start.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Texto de una burbuja de demo. */
@Composable
private fun bubbleText(text: String) {
    // Bubble text with the same padding on every side of each bubble.
    AppText(
        text,
        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Capa de un punto del indicador de escritura: sube y se aclara según [lift]. */
private fun typingLayer(density: Density, lift: Float, graphicsLayer: GraphicsLayerScope) {
    // lift from 0 to 1 raises the dot by up to 3 dp and its alpha from 0.45 to 1.0; for example,
    // lift 0.5 gives 1.5 dp and 0.725.
    graphicsLayer.translationY = -with(density) { 3.dp.toPx() } * lift
    graphicsLayer.alpha = 0.45f + 0.55f * lift
}

/**
 * Three dots, each lifted by typingLayer according to the shared phase.
 */
@Composable
private fun TypingDots(phase: State<Float>, density: Density) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        repeat(3) { index ->
            // Each dot peaks as the phase sweeps past its index.
            val lift = (1f - abs((phase.value - index + 3f) % 3f - 0.5f) * 2f)
                .coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .graphicsLayer { typingLayer(density, lift, this) }
                    .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
            )
        }
    }
}

// Vertical slide offsets used by the assistants demo transitions.
private fun assistantEnterOffset(fullHeight: Int): Int = fullHeight / 4

/**
 * Paired with the enter offset: for a 200 px tall item, content enters from 50 px below and leaves
 * 50 px upward.
 */
private fun assistantExitOffset(fullHeight: Int): Int = -fullHeight / 4


/**
 * A filled primary circle with a check when done; otherwise the step number on the page color.
 * Empty text is left out.
 */
@Composable
private fun StepContent(done: Boolean, n: Int, title: String, text: String, actions: (@Composable ColumnScope.() -> Unit)?) {
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(32.dp).background(if (done) MaterialTheme.colorScheme.primary else pageColor(), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimary)
            } else {
                AppText(n.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            AppText(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            if (text.isNotEmpty()) AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
            // actions runs with this column as its receiver, so its items stack under the title
            // with the same 8 dp spacing.
            actions?.invoke(this)
        }
    }
}

/**
 * Full-width card wrapping StepContent, with content passed as its actions.
 */
@Composable private fun stepSurface(done: Boolean, number: Int,
    title: String, desc: String,
    content: @Composable ColumnScope.() -> Unit) {
    CardSurface(Modifier.fillMaxWidth()) {
        StepContent(done, number, title, desc, content)
    }
}

// ---------------------------------------------------------------------------
// Connect the phone
// ---------------------------------------------------------------------------

private fun SemanticsPropertyReceiver.connectPictureDescription() {
    // Sets the picture's spoken description to a fixed string.
    contentDescription = "\u0422\u0435\u043B\u0435\u0444\u043E\u043D \u0441\u043A\u0430\u043D\u0438\u0440\u0443\u0435\u0442 QR-\u043A\u043E\u0434 \u0441 \u044D\u043A\u0440\u0430\u043D\u0430 \u043A\u043E\u043C\u043F\u044C\u044E\u0442\u0435\u0440\u0430"
}

private fun GraphicsLayerScope.connectPictureRotation() {
    // Tilts the layer by -10 degrees around its center.
    rotationZ = -10f
}

/**
 * Renders nothing once signed in. The share button appears only when connect is given; copy is
 * always offered and puts the download link on the clipboard.
 */
@Composable private fun ColumnScope.phoneFinishSignedOut(
    connect: OnboardingConnect?, clipboard: ClipboardManager, copied: MutableState<Boolean>, signedIn: Boolean,
) {
    if (signedIn) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (connect != null) PillButton(
            "\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443", { connect.share("https://app.example/download") },
            kind = ButtonKind.Secondary, size = ButtonSize.Small, icon = Icons.Outlined.Share,
        )
        CircleButton(
            icon = if (copied.value) Icons.Outlined.CheckCircle else Icons.Outlined.ContentCopy,
            desc = if (copied.value) "\u0421\u0441\u044B\u043B\u043A\u0430 \u0441\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u043D\u0430" else "\u0421\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443",
            onClick = remember(clipboard) { {
                clipboard.setText(AnnotatedString("https://app.example/download"))
                // Once set, copied stays true for the life of the screen, so the icon and label
                // keep showing the copied state.
                copied.value = true
            } },
        )
    }
}

@Composable private fun ColumnScope.phoneFinishScanner(
    connect: OnboardingConnect?, scanning: MutableState<Boolean>, signedIn: Boolean,
) {
    // Three states: nothing when signed in; the scanner from connect while scanning; otherwise a
    // full-width scan button, disabled when connect is null.
    if (signedIn) {
        // nothing to show once signed in
    } else if (scanning.value && connect != null) {
        // The onDone lambda is remembered without keys, so scanner receives the same instance
        // across recompositions; calling it ends scanning and brings the button back.
        connect.scanner(remember { { scanning.value = false } })
    } else {
        PillButton(
            "\u0421\u043A\u0430\u043D\u0438\u0440\u043E\u0432\u0430\u0442\u044C", remember { { scanning.value = true } },
            modifier = Modifier.fillMaxWidth(), icon = Icons.Outlined.QrCodeScanner,
            enabled = connect != null,
        )
    }
}

@Composable
private fun HelloScreen(desktop: Boolean) {
    val motion = LocalOnboardingMotion.current
    // Starts at 0.6 with motion and at full size without; the spring pops it to 1 with a bounce.
    val pop = remember { Animatable(if (motion) 0.6f else 1f) }
    if (motion) {
        LaunchedEffect(Unit) {
            pop.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
        }
    }
    // With motion, the avatar bobs between -4 and 4 dp, taking 2.2 s each way. The value is read
    // in composition, so this screen recomposes every frame while it runs; without motion it is 0.
    val float = if (motion) rememberInfiniteTransition(label = "cloud")
        .animateFloat(-4f, 4f, infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "float")
        .value else 0f
    val density = LocalDensity.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(220.dp)
                .background(Brush.radialGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f), Color.Transparent)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AssistantAvatar(
                name = "Облачко",
                avatar = "sky",
                size = 160.dp,
                mood = AssistantAvatars.Mood.Happy,
                modifier = Modifier.graphicsLayer {
                    scaleX = pop.value
                    scaleY = pop.value
                    translationY = with(density) { float.dp.toPx() }
                    // The tilt flips sign with the bob: +2.5 degrees while below center (positive
                    // float, since positive translationY moves down) and -2.5 while above,
                    // switching at once rather than rotating gradually.
                    rotationZ = if (float > 0f) 2.5f else -2.5f
                    shadowElevation = with(density) { 18.dp.toPx() }
                },
            )
        }
        AppText(
            text = Onboarding.title(Onboarding.Page.Hello, desktop),
            style = largeTitleStyle().copy(fontSize = 32.sp, lineHeight = 38.sp),
            textAlign = TextAlign.Center,
        )
        // Only the text is delayed; the avatar and the title appear right away.
        Appear(delayMs = 300) {
            AppText(
                text = Onboarding.text(Onboarding.Page.Hello, desktop),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Dots(at: Int, count: Int) {
    // The current dot widens to 22 dp and the others stay at 8 dp; every dot up to and including
    // the current one is drawn in the primary color.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until count) {
            // One animation per dot, called in a loop with a fixed count, so each dot keeps its
            // own width animation across recompositions.
            val w by animateDpAsState(if (i == at) 22.dp else 8.dp, spring(stiffness = 400f), label = "dot")
            Box(Modifier.width(w).height(8.dp).background(
                if (i <= at) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                CircleShape))
        }
    }
}

/**
 * The whole shot is one accessibility node labelled with the given description. cropped fades the
 * bottom 56 dp into the page color. A box on top covers the full size and waits for pointer events
 * in a loop for as long as it is composed.
 */
@Composable
private fun DemoShot(
    description: String,
    cropped: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The page color is read once here, so the fade at the bottom blends into the background
    // behind the card.
    val pageBg = pageColor()
    Box(
        modifier = Modifier.fillMaxWidth()
            .clearAndSetSemantics { contentDescription = "Demo of $description" },
    ) {
        CardSurface(Modifier.fillMaxWidth()) {
            Column { content() }
        }
        if (cropped) {
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(56.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, pageBg))),
            )
        }
        Box(
            Modifier.matchParentSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent()
                }
            },
        )
    }
}

/**
 * The phone path without a computer: one row that depends on whether the
 * connection offers a phone node, plus a button for another sign-in method.
 */
@Composable
private fun PhoneFinishContent(onOtherSignIn: () -> Unit, connect: OnboardingConnect?) {
    // Both rows and the bottom button call onOtherSignIn; only the row's title, subtitle and icon
    // depend on connect.phoneNode, which counts as false when connect is null.
    Column {
        GroupHeading("Нет компьютера", Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 8.dp))
        CardSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(vertical = 6.dp)) {
                // Phone-hosted agents when the connection has a phone node, else only chats with people.
                if (connect?.phoneNode == true) {
                    NavRow(
                        title = "Агенты на этом телефоне",
                        sub = "Сначала вход, потом агенты прямо на телефоне",
                        icon = Icons.Outlined.PhoneAndroid,
                        iconHue = Hue.Green,
                        onClick = onOtherSignIn
                    )
                } else {
                    NavRow(
                        title = "Пока — переписка с людьми",
                        sub = "Сначала вход; ассистентам и агентам нужен компьютер",
                        icon = Icons.Outlined.Groups,
                        iconHue = Hue.Blue,
                        onClick = onOtherSignIn
                    )
                }
            }
        }
        // A full-width button below the card that offers the same sign-in route as the row above.
        TextButton(onClick = onOtherSignIn, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("← другой способ входа")
        }
    }
}
