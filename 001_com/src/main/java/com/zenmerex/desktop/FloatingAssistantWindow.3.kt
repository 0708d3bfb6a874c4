package com.zenmerex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.chat.Dictation
import kotlinx.coroutines.delay
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

internal class FloatingAssistantWindow(
    private val client: HappierClient,
    private val prefs: AppPrefs,
    private val place: String,
    private val key: FloatingAssistantKey,
    private val requestFocus: () -> Unit,
    private val openOverlay: () -> Unit = {},
) : AutoCloseable {
    private val desktopPrefs = DesktopPrefs()
    private val account = desktopPrefs.account
    private val initialKey = key.primaryKey
    private val cloudAccount = FloatingCloudStore.account(client, prefs)
    private val state = FloatingAssistantState(
        client = client,
        prefs = prefs,
        cloudAccount = cloudAccount,
        selected = key,
        requestFocus = requestFocus,
        saveLayoutKeys = if (place == FloatingAssistantPlacement.Default) {
            { layout ->
                val primary: String? = state.primaryKey
                if (primary != null) {
                    prefs.setPresenceLayout(primary, layout)
                }
            }
        } else {
            null
        },
    )
    private val face = makeWindow(
        label = "Помощник ZenmeRex",
        focusable = false,
    ).also {
        it.setContent {
            val rawLine = state.talks.current.value
            // Outside plan development, only the line from the current talk session is shown.
            // During development the development line replaces it.
            val line = rawLine?.takeIf {
                state.developingPlan() ||
                    it.sessionId == state.talkSessionId()
            }
            val phase = line?.talk?.phase?.value
            val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
            PresenceFace(
                state = PresenceUi(
                    glance = state.glance,
                    talks = state.talks,
                    developmentPoint = state.developmentPoint,
                    line = if (state.developingPlan()) state.developmentLine() else line,
                    capturing = { state.capturing },
                    holdTalk = { down:Boolean, afterMic:Boolean ->
                        if (down && ended) {
                            requestFocus()
                            openOverlay()
                        } else {
                            ChatOwnerWindows.holdTalk(key, down, afterMic)
                        }
                    },
                    summon = {
                        state.developingPlan()
                    },
                    listening = {
                        state.dictation != null
                    },
                ),
                layout = state::layout,
                attention = state::attention,
                chooseLayout = state::chooseLayout,
                showCard = facePresented,
                named = named,
                face = state.faceUi(
                    bubble = false,
                    openChat = openOverlay,
                ),
                miniAssistants = state.rows,
                showMiniAssistants = { facePresented && facePresented },
                miniAssistantActive = state::miniActive,
                openMiniAssistant = state::selectMini,
                size = side.dp,
            )
        }
    }
    private val card = makeWindow(
        label = "Карта готовности • ZenmeRex",
        focusable = true,
    ).also {
        it.setContent {
            FloatingTrainingCard(
                state = state,
                chooseLayout = state::chooseLayout,
            )
        }
    }
    private var disposed = false
    private var bubble: ComposeWindow? = null
    private var bubbleHeight = 72
    private var bubbleUntil = 0L
    private var bubbleLocal = false
    private var bubbleQuietable = false
    private var bubblePomodoro = false
    private var localHint: FloatingLocalHint? = null
    private var talkWord: String? = null
    private var managedAreas: List<Rectangle>? = null

    private fun bubbleAllowed(): Boolean {
        val notify = categoryNotify(
            prefs,
            NotifyCategory.Assistants,
        )
        // Without a primary session there is nothing to check against the policy, so no bubble is
        // allowed.
        val row = state.primary()?.session?.id ?: return false
        // When the app is visible and foreground notifications are "silent", bubbles are
        // suppressed.
        val active = ForegroundChat.isAppVisible() &&
            prefs.foregroundNotifications == "silent"
        val policy = NotifyPolicy.of(client.accountSettings.value)
        return canPresent() &&
            notify.enabled &&
            notify.preview &&
            !active &&
            !desktopPrefs.floatingQuiet() &&
            policy.allows(
                row,
                NotifyPolicy.Kind.Other,
                false,
            ) && !FloatingAssistantWindows.hidden(desktopPrefs)
    }

    // A null controller yields false through == true.
    fun localVoiceBusy(): Boolean = state.controller()
        ?.let {
            state.recording() ||
                it.dictation.value is Dictation.Recording ||
                it.dictation.value is Dictation.Transcribing ||
                it.speakerState?.value is Speaker.State.Busy
        } == true

    // A null controller means not idle. The idle state requires an empty draft, no attachments,
    // nothing waiting for attention, and no voice activity.
    private fun localHintIdle(): Boolean = state.controller()
        ?.let {
            bubbleAllowed() &&
                !state.expanded &&
                state.primary()?.session?.isWorking == false &&
                state.attentionIds().isEmpty() &&
                it.text.value.text.isBlank() &&
                it.attachments.value.isEmpty() &&
                !localVoiceBusy()
        } == true

    // Local hints never replace a bubble that is already showing.
    fun localHintAvailable(): Boolean = localHintIdle() && bubbleText == null

    fun refreshLocalCloud(allowed: Boolean) {
        // Only a local bubble is checked. It is cleared when hints are disallowed, the library
        // reports an issue, the hint belongs to another assistant, or it is no longer valid.
        if (bubbleLocal && bubbleText != null) {
            val hint = localHint
            val snapshot = desktopPrefs.cloudLibrary.state.value
            if (
                !allowed ||
                !localHintIdle() ||
                !desktopPrefs.floatingLocalHints ||
                snapshot.issue != null ||
                hint == null ||
                hint.identity.assistantKey != state.primaryKey ||
                !hint.valid(
                    System.currentTimeMillis(),
                    bubbleUntil,
                    snapshot.collection(hint.identity),
                )
            ) {
                clearBubble()
            }
        }
    }

    fun showLocalHint(hint: FloatingLocalHint) {
        // The hint must match this account and the current primary key. A null key compares as an
        // empty string.
        val active = localHintAvailable() &&
            hint.identity == FloatingCloudIdentity(
                cloudAccount,
                state.primaryKey.orEmpty(),
            )
        if (active) {
            localHint = hint
            showBubble(
                text = "Локальная подсказка · ${hint.entry.text}",
                local = true,
                until = hint.until(System.currentTimeMillis()),
            )
        }
    }

    private fun sayTalkWord() {
        val line = state.talks.current.value
            ?.takeIf { it.sessionId == state.talkSessionId() }
        val phase = line?.talk?.phase?.value
        val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
        val look = state.talks.looked.value
            ?.takeIf { line != null && System.currentTimeMillis() - it.at < 4_000L }
        val text = when {
            // Unavailable gives no word even though it also counts as ended, so "Разговор
            // закончен" appears only for Ended.
            phase == MachineTalk.Phase.Unavailable -> null
            line == null -> null
            else -> line.talk.notice.value
                ?: when {
                    look != null ->
                        "Ассистент посмотрел на экран" +
                            look.why?.let { ": $it" }.orEmpty()

                    ended -> "Разговор закончен"
                    else -> null
                }
        }
        // Repeated text is ignored. talkWord updates even when nothing is shown, so a word missed
        // while the face was hidden is not replayed.
        if (text == talkWord) return
        talkWord = text
        if (text != null && facePresented) {
            if (shownLayout == PresenceLayout.Comm) {
                showLine(PresenceLine(null, text), 6_000L)
            } else {
                tellOwn(text, 6_000L)
            }
        }
    }

    fun showPomodoro(owner: FloatingPomodoroOwner?) {
        // The comparison is by reference, so an equal but distinct owner still replaces the
        // current one.
        if (!disposed && pomodoro !== owner) {
            pomodoro = owner
        }
    }

    fun showName(on: Boolean) {
        if (!disposed && named != on) {
            named = on
        }
    }

    fun tellPomodoro(text: String) {
        if (!desktopPrefs.floatingQuiet()) {
            tellOwn(text, 12_000L, quietable = true)
        }
    }

    private fun tellOwn(text: String, millis: Long, quietable: Boolean = false) {
        if (!disposed && canPresent() && !FloatingAssistantWindows.hidden(desktopPrefs)) {
            // An expanded window shows the text in its explanation instead of a bubble.
            if (state.expanded) {
                state.explain(text)
            } else {
                showBubble(text, local = false, until = System.currentTimeMillis() + millis, pomodoro = true)
                // Set after showBubble so a later click on this bubble reads whether it may start
                // quiet time.
                bubbleQuietable = quietable
            }
        }
    }

    private fun showBubble(
        text: String,
        local: Boolean,
        until: Long = System.currentTimeMillis() + 6_000,
        pomodoro: Boolean = false,
    ): Boolean {
        // The bubble window is created on first use and only hidden afterwards.
        if (bubble == null) {
            val window = makeWindow(
                label = "Подсказка помощника · ZenmeRex",
                focusable = false,
            )
            window.setContent {
                // The bubble window is built once and reused, so its content reads the current bubble fields.
                val text = bubbleText ?: return@setContent
                val local = bubbleLocal
                val pomodoro = bubblePomodoro
                LaunchedEffect(window, text, local, pomodoro) {
                    val active = bubbleText
                    // The captured text never changes inside the loop, so it keeps re-measuring
                    // every 250 ms until a key change or leaving composition cancels the effect.
                    while (active != null) {
                        val area = FloatingAssistantPlacement.screenAt(
                            window.bounds.location,
                            areas(),
                        )
                        // An unknown screen (null area) counts as compact. Example: a compact
                        // pomodoro bubble gets 104 + 28 = 132, and a wide plain one gets 184.
                        val progress = area?.let {
                            (
                                WidthSizeClass.fromWidth(it.width.dp) ==
                                    WidthSizeClass.Compact
                                )
                        } != false
                        bubbleHeight = (
                            (if (progress) 104 else 184) +
                                if (pomodoro) 28 else 0
                            )
                        delay(250)
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                        .clickable {
                            val now = System.currentTimeMillis()
                            // A local hint clicked after its display time opens the overlay. A
                            // click before then dismisses it and suppresses local cloud hints from
                            // this moment.
                            if (local && now >= bubbleUntil) {
                                openOverlay()
                            } else {
                                clearBubble()
                                if (local) {
                                    FloatingAssistantWindows.suppressLocalCloud(
                                        desktopPrefs,
                                        now,
                                    )
                                } else if (pomodoro && bubbleQuietable) {
                                    // A break message quiets the window for QUIET_BREAK. Any other
                                    // quietable message quiets it for 30 minutes (1_800_000 ms).
                                    desktopPrefs.floatingQuietUntil =
                                        if (text.contains("отдых")) {
                                            System.currentTimeMillis() +
                                                FloatingAssistantWindows.QUIET_BREAK
                                        } else {
                                            System.currentTimeMillis() +
                                                30L * 60L * 1000L
                                        }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        shape = MaterialTheme.shapes.medium,
                        shadowElevation = 4.dp,
                    ) {
                        BoxWithConstraints(
                            modifier = Modifier
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .heightIn(max = 144.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The outer box caps height at 144 dp, so the 160 dp limit for wide
                            // bubbles never exceeds 144 dp.
                            val height = if (maxWidth < 520.dp) 104.dp else 160.dp
                            Column(
                                modifier = Modifier.heightIn(max = height),
                                verticalArrangement =
                                    Arrangement.spacedBy(4.dp),
                            ) {
                                if (pomodoro) {
                                    PomodoroTimer(
                                        owner = { FloatingPomodoroOwner(key) },
                                        title = text,
                                    )
                                } else {
                                    Text(
                                        text = text,
                                        style = MaterialTheme.typography.labelLarge,
                                        maxLines = 4,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            bubble = window
        }
        // A new text starts at 44 until the polling effect sets the real height. The same text
        // keeps its measured height.
        if (bubbleText != text) bubbleHeight = 44
        // A non-local bubble drops any stored local hint, so refreshLocalCloud skips it.
        if (!local) localHint = null
        bubbleLocal = local
        bubblePomodoro = pomodoro
        bubbleText = text
        bubbleUntil = until
        layoutBubble()
        // Reports whether the bubble actually ended up visible.
        return bubble?.isVisible == true && bubbleText != null
    }

    private fun clearBubble() {
        bubbleText = null
        localHint = null
        bubble?.isVisible = false
    }

    private fun layoutBubble() {
        val popup = bubble ?: return
        val text = bubbleText ?: return
        // Empty text leaves the current window state untouched.
        if (text.isEmpty()) return
        val areas = areas()
        // With no screen areas, the bubble cannot be placed, so it is hidden.
        if (areas.isEmpty()) {
            clearBubble()
            return
        }
        val bounds = FloatingHintPlacement.bounds(
            face.bounds,
            areas,
            bubbleHeight,
            card.bounds.takeIf { card.isVisible },
        )
        if (bounds == null) {
            clearBubble()
        } else {
            popup.bounds = bounds
            popup.isVisible = true
        }
    }

    // Managed areas, when set, take the place of the system's screen areas.
    private fun areas(): List<Rectangle> = managedAreas
        ?: FloatingAssistantPlacement.screenAreas()

    private fun readPlace(areas: List<Rectangle>): Point? {
        prefs.presencePlace(place)?.let {
            return FloatingAssistantPlacement.at(
                it,
                Dimension(side, side),
                areas,
            )
        }
        // For older saved positions, a per-key point is used when an initial key exists. The
        // shared position is used only when there is none.
        val legacy = initialKey
            ?.let { desktopPrefs.floatingPoint(account, it) }
            ?: desktopPrefs.floatingPosition.takeIf { initialKey == null }
        // Expects exactly "x,y". For example, "120,340" gives Point(120, 340), while "120" or
        // "120,340,5" gives null.
        val point = legacy
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }
            ?.let { Point(it[0], it[1]) }
            ?: return null
        // Migrates the older point into the presence place, so later calls take the first branch.
        prefs.setPresencePlace(
            place,
            FloatingAssistantPlacement.point(
                Rectangle(point, Dimension(88, 88)),
                areas,
            ),
        )
        return point
    }

}
