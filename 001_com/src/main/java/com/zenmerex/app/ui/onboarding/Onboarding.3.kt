package com.zenmerex.app.ui.onboarding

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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.pageColor

object Onboarding {

    /**
     * Returns the demo flag unchanged.
     */
    fun shouldShow(demo: Boolean): Boolean = demo

    /** Onboarding pages, each with a title, body text and an illustration. */
    enum class Page(val title: String, val body: String, val art: @Composable () -> Unit) {
        Hello(
            "Ваш ИИ-агент по умолчанию",
            "Храните аккаунты ChatGPT, Claude и Nova AI и общайтесь с любой моделью — прямо в этом приложении.",
            { WelcomeArt() },
        ),
        Models(
            "Все модели — в одном приложении",
            "GPT, Claude Opus, Sonnet, Haiku, Gemini, а также вайбкодящие Codex, Claude Code и Nova AI Code — переключайтесь в пару нажатий.",
            { ModelsArt() },
        ),
        Setup(
            "Подключение аккаунтов",
            "Чтобы заработали реальные модели, нужно войти на компьютере или подключить Claude и Codex.",
            { SetupArt() },
        ),
        Members(
            "Семейный аккаунт",
            "Можно завести профили для всех, кто пользуется ИИ.",
            { MembersArt() },
        ),
    }
}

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
    // Saved across recreation, so the page survives rotation. The index is kept in 0..lastIndex;
    // every later change is guarded by at < last or at > 0.
    var at by rememberSaveable { mutableIntStateOf(startAt.ordinal.coerceAtMost(pages.lastIndex)) }
    val last = pages.lastIndex
    // Accumulates horizontal drag deltas in pixels for one gesture. It is not saved and is reset
    // to zero when each drag stops, turned page or not.
    var dragged by remember { mutableFloatStateOf(0f) }
    // The wizard layout applies only when the flow is live and running on desktop.
    val wizard = live && desktop
    // Read here only to choose the last button's label in the desktop wizard.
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
                Dots(at, pages.size)
                Spacer(Modifier.weight(1f))
                if (at < last) {
                    // With skipToLast, skipping lands on the last page instead of calling onDone.
                    // By default skipToLast is !canFinish, so a flow that cannot finish never
                    // finishes through Skip.
                    TextButton({ if (skipToLast) at = last else onDone() }) {
                        AppText("Пропустить")
                    }
                }
            }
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
                val page = pages[index]
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = if (wizard && page == Onboarding.Page.Setup) Arrangement.Top else Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // On a live Setup page the caller's setup content replaces the illustration
                    // and body text. On desktop no title is drawn above it.
                    if (live && page == Onboarding.Page.Setup) {
                        if (!desktop) {
                            ScreenTitle(page.title)
                        }
                        setup()
                    } else {
                        page.art()
                        ScreenTitle(page.title)
                        AppText(page.body)
                    }
                }
            }
            Column(
                Modifier.widthIn(max = width).fillMaxWidth().padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The first page has no Back button, only Start and the optional "have an account"
                // link, shown when onHaveAccount is not null.
                if (at == 0) {
                    PillButton(
                        "Начать",
                        { at = at + 1 },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                    )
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
                        // Only reached when at > 0, so this never goes below the first page.
                        PillButton(
                            "Назад",
                            { at = at - 1 },
                            Modifier.weight(0.42f),
                            ButtonKind.Secondary,
                            ButtonSize.Large,
                        )
                        // The label reads "Закончить позже" only on the last page of the desktop
                        // wizard while computer setup is not complete. On the last page the button
                        // is disabled unless canFinish, so onDone is never reached from here
                        // without it.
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

@Composable
private fun ScreenTitle(text: String) {
    AppText(
        text,
        Modifier.padding(top = 8.dp),
        style = largeTitleStyle().copy(fontSize = 32.sp, lineHeight = 38.sp),
    )
}
