package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.rememberUpdatedState
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceLine
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.assistants.UnitButton
import com.zenmerex.app.ui.assistants.UnitButtonKind
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.assistants.PresenceIncomingCall
import com.zenmerex.app.ui.assistants.PresenceLooked
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.standing
import com.zenmerex.app.ui.assistants.PresenceLineCard
import androidx.compose.runtime.State
import androidx.compose.ui.draw.alpha
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceSay
import com.zenmerex.app.ui.assistants.commFaceSide
import com.zenmerex.app.ui.assistants.said

private const val SEEN_MS = 4_000L

const val PORTRAIT_HINT = "Нажмите на портрет, чтобы перебить"
const val INTERRUPT_HINT = "Нажмите на лицо, чтобы перебить"

/** Плавающий слой текущего разговора или диктовки, принадлежащих этому host. */
@Composable
fun TalkLayer(
    client: HappierClient,
    prefs: AppPrefs,
    host: Any?,
) {
    // Without a registry nothing is shown.
    val registry = LocalChatRegistry.current ?: return
    val talks = registry.talks

    // Слой подписывается на запросы открытия чата своего host.
    DisposableEffect(talks, host) {
        val sub =
            talks.openChatRequests.onEach {
                // Every layer receives each request. Only the layer whose host is registered
                // consumes it.
                if (talks.registeredHost == host) talks.consumeChat(host)
            }.launchIn(CoroutineScope(Dispatchers.Main + SupervisorJob()))
        // The scope is not tied to composition, so this cancel is what stops collection when the
        // layer leaves or when talks or host change.
        onDispose { sub.cancel() }
    }

    val current by talks.current.collectAsState()
    // Hosts are matched by identity, not equals.
    val live = current?.takeIf { it.host === host }
    if (live != null) {
        // Keying on the talk discards this view's state when a different talk becomes current.
        key(live) { LiveTalkView(client, prefs, talks, live) }
        return
    }
    if (current != null) return // слой другого чата молчит
    val away by registry.awayDictation.away.collectAsState()
    val recording = away?.takeIf { it.host === host }
    if (recording != null) {
        // Keyed by chat so the view's state restarts for each chat.
        key(recording.chat) { AwayDictationView(client, prefs, talks, recording) }
    }
}

@Composable
private fun IncomingCallView(
    client: HappierClient,
    prefs: AppPrefs,
    registry: ChatRegistry,
    call: PresenceCall,
    host: Any?,
) {
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    val (name, image) = LiveTalks.faceOf(sessions[call.sessionId], account)

    // Через 90 с без ответа звонок откладывается.
    LaunchedEffect(call) {
        val expiresAt = call.at + 90_000L
        // A call already older than 90 s gives a negative wait, which coerceAtLeast(0) turns into
        // immediate deferral. For example, at = now − 30_000 waits 60_000 ms. Leaving composition
        // or a new call cancels the wait.
        delay((expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
        LiveTalks.later(call)
    }

    FloatingUnit(prefs) { mod: Modifier, layout: PresenceLayout, key: Boolean, parent: Boolean ->
        Announce(mod, layout, key, parent) {
            val colors = sessionColors(call.sessionId)
            val palette = ChatTheme.colors
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                portraitFrame(
                    data = image,
                    ring = colors.badge,
                    tint = hand(colors, null, false),
                    keep = 54.dp,
                    hint = PORTRAIT_HINT,
                ) {
                    LiveTalks.accept(call)
                    // The call is accepted even when no open handler is set.
                    registry.requestOpenChat?.invoke()
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = name,
                        color = palette.textOnBubble,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    CallTime(call.at, palette.textOnBubble.copy(alpha = 0.5f))
                }
                RoundAction(icon = "phone", color = Danger) { LiveTalks.later(call) }
                RoundAction(icon = "arrowUp", color = MaterialTheme.colorScheme.primary) {
                    LiveTalks.accept(call)
                    registry.requestOpenChat?.invoke()
                    // Unlike the portrait tap, this path also starts a new chat draft after
                    // opening.
                    registry.newChat()
                }
            }
        }
    }
}

@Composable
private fun AwayDictationView(
    client: HappierClient, prefs: AppPrefs, talks: LiveTalks,
    away: AwayDictation.Away,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sid = away.chat.sessionId
    val session = sid?.let { sessions[it] }
    val carried by talks.carried.collectAsState()
    // Сессия уже в carried — пузырь не показываем.
    if (sid != null && sid in carried) return
    val (name, avatar) = LiveTalks.faceOf(session, settings)
    val openPlaying = LocalOpenPlayingChat.current
    DictationBubble(away.chat.dictator, name, avatar, prefs,
        session?.isWorking() ?: false,
        if (sid != null && openPlaying != null) remember(openPlaying, sid) { { openPlaying(sid) } } else null)
}

/** Состояние «ассистент посмотрел на экран»: текст показываем ~4с. */
@Composable
fun rememberSeen(look: StateFlow<LiveTalks.Look?>): String? {
    val look by look.collectAsState()
    // Keyed on look, so a new look cancels the pending delay and restarts the timer.
    val seen by produceState<String?>(null, look) {
        value = null
        val l = look ?: return@produceState
        // Time left is measured from the look's own timestamp, so recomposition never extends the
        // 4 s window. A look 1,500 ms old shows for 2,500 ms more.
        val show = l.at + 4_000 - System.currentTimeMillis()
        // A look older than 4 s stays hidden.
        if (show <= 0) return@produceState
        value = "Ассистент посмотрел на экран" + (l.why?.let { ": $it" } ?: "")
        delay(show); value = null
    }
    return seen
}

/** Shows one live talk, either as the expanded talk screen or as the collapsed bubble. */
@Composable
private fun LiveTalkView(client: HappierClient, prefs: AppPrefs, talks: LiveTalks, live: LiveTalks.Live) {
    val expanded by live.expanded.collectAsState()
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val session = sessions[live.sessionId]
    val (chefName, avatarRef) = LiveTalks.faceOf(session, settings)

    val platform = rememberChatPlatform(live.controller)

    DisposableEffect(platform) {
        keepScreenOnWhileLive(platform)
    }

    val seen = rememberSeen(talks.looked)

    // Collects the transcript for as long as this talk is shown.
    LaunchedEffect(live) {
        // Each update counts as input for the app lock; the collection is cancelled when live
        // changes or this view leaves composition.
        live.talk.lines.collect(TalkLinesCollector)
    }

    // The effects and transcript collection above are set up before the carried check below, so
    // they keep running while a collapsed talk is hidden here.
    val whole = talks.wholeScreen
    val carried by talks.carried.collectAsState()

    // A collapsed talk whose session is carried elsewhere is not drawn here.
    if (!expanded && live.sessionId in carried) return

    if (expanded) {
        // Preferences are read only when the expanded screen first composes; later toggles go
        // through the switch callbacks into these states.
        val screens = remember { mutableStateOf(prefs.talkScreens()) }
        val wholeOn = remember { mutableStateOf(prefs.talkWholeScreen()) }
        val talk = live.talk
        val header = session?.let { s -> @Composable { TalkSessionHeader(live, s) } }
        val screensChoice = screens.value to remember(talks) { { on: Boolean -> setLiveScreens(talks, screens, on) } }
        // With no whole-screen target there is no whole-screen choice, and a talk without devices
        // gets no device choice.
        val wholeChoice = whole?.let {
            WholeScreenChoice(
                wholeOn.value,
                remember(talks) { { on: Boolean -> setLiveWholeScreen(talks, wholeOn, on) } },
                it,
            )
        }
        val deviceChoice = live.talk.devices?.let { d ->
            TalkDeviceChoice(
                d,
                prefs.talkInput(),
                prefs.talkOutput(),
                remember(prefs, live) { { id: String -> setLiveTalkInput(prefs, live, id) } },
                remember(prefs, live) { { id: String -> setLiveTalkOutput(prefs, live, id) } },
            )
        }
        // The restart action ends the current talk before starting a new one on live.host; the
        // bubble gets the same pair.
        TalkScreen(
            talk,
            chefName,
            avatarRef,
            platform,
            remember(live) { { live.controller.endTalk() } },
            remember(live) { { live.controller.endTalk(); live.controller.startTalk(live.host) } },
            header,
            remember(live) { { live.expanded.value = false } },
            seen,
            screensChoice,
            false,
            wholeChoice,
            prefs,
            deviceChoice,
            client,
        )
    } else {
        val talk = live.talk
        TalkBubble(
            talk,
            chefName,
            avatarRef,
            seen,
            prefs,
            remember(live) { { live.expanded.value = true } },
            remember(live) { { live.controller.endTalk() } },
            whole,
            remember(live) { { live.controller.endTalk(); live.controller.startTalk(live.host) } },
        )
    }
}

@Composable
fun TalkBubble(
    talk: Talk,
    name: String,
    avatar: String?,
    seen: String?,
    prefs: AppPrefs,
    onOpen: () -> Unit,
    onEnd: () -> Unit,
    whole: WholeScreen? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Содержимое пузыря рисуется внутри общего контейнера FloatingUnit.
    FloatingUnit(prefs) { mod, layout, profile, intro ->
        TalkBubbleContent(
            talk = talk, name = name, avatar = avatar, seen = seen,
            onOpen = onOpen, onEnd = onEnd, whole = whole, prefs = prefs,
            onRetry = onRetry, modifier = mod, layout = layout, vertical = profile,
            atRight = intro,
        )
    }
}

/**
 * Строка присутствия для фазы «недоступно»: текст причины и кнопки действий.
 * Возвращает null, если сеанс не в фазе [MachineTalk.Phase.Unavailable].
 */
@Composable
fun rememberUnavailableLine(talk: Talk, onRetry: (() -> Unit)?, onEnd: () -> Unit): PresenceLine? {
    // Every state read and rememberUpdatedState call sits above the early return, so the
    // remembered slots stay the same whatever the phase.
    val phase = talk.phase.collectAsState()
    val words = talk.unavailable.collectAsState()
    val notice = talk.notice.collectAsState()
    val remedy = talk.remedy.collectAsState()
    // Колбэки держим через rememberUpdatedState, чтобы кнопки вызывали свежие версии.
    val retryNow = rememberUpdatedState(onRetry)
    val endNow = rememberUpdatedState(onEnd)
    if (phase.value != MachineTalk.Phase.Unavailable) return null
    // Средство предлагаем, только если есть повтор; без него кнопки «Включить» нет.
    val r = remedy.value?.takeIf { retryNow.value != null }
    val actions: List<Pair<String, () -> Unit>> = run {
        when {
            r == null -> listOf(
                "Понятно" to { endNow.value() },
            )
            // While the remedy is busy, only dismissal is offered, so a second attempt cannot
            // start.
            r.busy -> listOf(
                "Не сейчас" to { endNow.value() },
            )
            else -> listOf(
                (if (r.tried) "Ещё раз" else "Включить") to {
                    // Retry runs through applyRemedy, and the button reads retryNow when clicked,
                    // so a callback swapped after composition is still used.
                    talk.applyRemedy { retryNow.value?.invoke() }
                },
                "Не сейчас" to { endNow.value() },
            )
        }
    }
    // Text falls back in order: the notice (only when the remedy is busy or tried), then the
    // unavailable words, then the notice, then a fixed message.
    return PresenceLine(
        title = null,
        // Пока средство занято или уже пробовалось, первым идёт уведомление сеанса.
        text = (if (r != null && (r.busy || r.tried)) notice.value else null)
            ?: words.value
            ?: notice.value
            ?: MachineTalk.unavailable(null, "компьютер"),
        actions = actions,
    )
}

@Composable
fun FloatingUnit(
    prefs: AppPrefs,
    content: @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit,
) {
    // Контейнер на весь экран с учётом системных отступов.
    val pane = Modifier.fillMaxSize().safeDrawingPadding()
    BoxWithConstraints(pane.padding(8.dp)) {
        FloatingBoxContent(prefs = prefs, content = content)
    }
}

@Composable
private fun BoxWithConstraintsScope.FloatingBoxContent(
    prefs: AppPrefs,
    content: @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit,
) {
    floatingUnitBox(prefs, content)
}

// Control bar of a running talk: mute toggle, screen-sharing toggle and the end button.
@Composable
fun TalkControls(talk: Talk, whole: WholeScreen?, onEnd: () -> Unit,
    talks: LiveTalks? = LocalChatRegistry.current?.talks) {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    // Without a screen capture the "shown" state falls back to a constant false flow.
    val unseen = remember { MutableStateFlow(false) }
    val shown = whole?.shown ?: unseen
    val wholeShown by shown.collectAsState()
    // Once the talk is over only the end button is left.
    val ended = phase == MachineTalk.Phase.Ended
        || phase == MachineTalk.Phase.Unavailable
    if (!ended) {
    UnitButton(
        (if (muted) Icons.Outlined.MicOff else Icons.Outlined.Mic),
        (if (muted) "Включить микрофон" else "Выключить микрофон"),
        (if (muted) UnitButtonKind.Off else UnitButtonKind.Plain),
        onClick = { talk.setMuted(!muted) })
    }
    // While the screen is being shown, offer to stop it; otherwise offer the
    // permission to look at the screen.
    when {
        // While the screen is shown, only the stop button appears and the permission toggle is
        // hidden.
        !ended && wholeShown && whole != null -> UnitButton(
            (Icons.AutoMirrored.Outlined.ScreenShare), "Ассистент видит экран — скрыть",
            UnitButtonKind.Lit,
            onClick = { whole.stop() })
        // Without talks, and with nothing being shown, no screen button is drawn at all.
        !ended && talks != null -> {
            // Read once per talks instance; after that, this local copy, not a fresh read, decides
            // the label and the next toggle.
            val screens = remember(talks) { mutableStateOf(talks.screens()) }
            UnitButton(
                (Icons.AutoMirrored.Outlined.ScreenShare),
                (if (screens.value) "Ассистент может смотреть на экран — запретить"
                else "Разрешить смотреть на экран"), onClick = remember(
                    talks,
                    screens,
                ) { {
                    // Order matters: invert the shown value, store it in talks, then mirror it
                    // locally so the label flips on the next recomposition.
                    val allow = !screens.value
                    talks.setScreens(allow)
                    screens.value = allow
                } })
        }
    }
    // Drawn in every phase, so an ended or unavailable talk can still be closed.
    UnitButton(
            (Icons.Outlined.CallEnd), "Закончить разговор",
            UnitButtonKind.End, onClick = onEnd
        )
}

// Folds the talk phase, the mute state, the played voice and the screen sharing
// state into one presence.
@Composable
fun rememberTalkPresence(talk: Talk, whole: WholeScreen? = null): Presence {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    // Sound that is being played may come before the phase flips to Speaking.
    val live by talk.voiceSounds.collectAsState()
    // Without a screen capture the "shown" state falls back to a constant false flow.
    val unseen = remember {
        MutableStateFlow(false)
    }
    val shown = whole?.shown ?: unseen
    val wholeShown by shown.collectAsState()
    // Speaking while the phase says so or sound is playing, unless the talk is over.
    val ended = phase == MachineTalk.Phase.Ended
        || phase == MachineTalk.Phase.Unavailable
    val talking = if (
        !ended &&
            (phase == MachineTalk.Phase.Speaking || live)
    ) {
        // Playing sound overrides any phase except Ended and Unavailable.
        MachineTalk.Phase.Speaking
    } else {
        phase
    }
    return Presence.ofTalk(talking, muted, wholeShown)
}

/**
 * Shows a short hint on how to interrupt speech while [speaking], up to a limited number of times
 * counted in [prefs]. The hint waits until [free] is true and disappears after a few seconds.
 */
@Composable
fun rememberInterruptHint(speaking: Boolean, prefs: AppPrefs?, free: Boolean = true): String? {
	// Always the latest value of [free], read from inside the producer.
	val room = rememberUpdatedState(free)

	// Keyed on speaking and prefs, so a change cancels this producer and the hint disappears.
	return produceState<String?>(null, speaking, prefs) {
		value = null
		// At most two showings in total, counted in prefs.
		if (!speaking || prefs == null || prefs.talkInterruptHints() >= 2) return@produceState

		// Wait until there is room to show the hint.
		snapshotFlow { room.value }.first { it }
		// Counted before showing, so a hint cut short still uses up a showing.
		prefs.countTalkInterruptHint()
		value = "Нажмите на лицо, чтобы перебить"
		delay(4_000)
		value = null
	}.value
}

@Composable
private fun IncomingCallPresence(prefs: AppPrefs, call: PresenceCall, name: String, avatar: String?, registry: ChatRegistry, host: Any, modifier: Modifier, atRight: Boolean) {
        // Collected as state so a look change recomposes the call; noise and outfit below read the
        // same value as PresenceLooked.
        val look = prefs.presenceLook.collectAsState()
        PresenceLooked(look.value) {
                PresenceIncomingCall(
                        call = call,
                        presence = Presence.ofChat(false),
                        name = name,
                        avatar = avatar,
                        // Answering and declining both defer the call with LiveTalks.later;
                        // answering also starts the talk when the session allows it.
                        onAnswer = remember(call, registry, host) {
                                {
                                        // Runs before the canTalk check, so opening always defers
                                        // the call; when canTalk is false no talk starts.
                                        LiveTalks.later(call)
                                        val controller = registry.forSession(call.sessionId)
                                        if (controller.canTalk) controller.startTalk(host)
                                }
                        },
                        onLater = remember(call) { { LiveTalks.later(call) } },
                        modifier = modifier,
                        noise = look.value.noise,
                        outfit = look.value.outfitToday(),
                        atRight = atRight,
                )
        }
}

// Keeps the screen on while the live talk is shown.
private fun DisposableEffectScope.keepScreenOnWhileLive(platform: ChatPlatform): DisposableEffectResult {
        platform.keepScreenOn(true)
        // Always paired with the true above, so leaving composition turns the flag back off
        // however the talk view goes away.
        return onDispose { platform.keepScreenOn(false) }
}

@Composable
private fun LiveTalkThinking(live: LiveTalks.Live, s: SessionInfo) {
        val arms = live.controller.sessionModels(s)
        TalkThinking(
                arms,
                s.currentModelId,
                s.effort,
                remember(live) { { e, done -> live.controller.setEffort(e, done) } },
        )
}

private fun setLiveScreens(talks: LiveTalks, screens: MutableState<Boolean>, on: Boolean) {
        // Local state and LiveTalks are set from the same value; changing only one would let them
        // disagree.
        screens.value = on
        talks.setScreens(on)
}

private fun setLiveWholeScreen(talks: LiveTalks, wholeOn: MutableState<Boolean>, on: Boolean) {
                        wholeOn.value = on
                        talks.setWholeScreen(on)
                }

private fun setLiveTalkInput(prefs: AppPrefs, live: LiveTalks.Live, it: String) {
                        // The preference is stored before reopening, so it stays saved even if
                        // reopenAudio throws.
                        prefs.setTalkInput(it)
                        live.talk.reopenAudio()
                }

private fun setLiveTalkOutput(prefs: AppPrefs, live: LiveTalks.Live, it: String) {
                        // Same order as the input setter: store first, then reopen audio.
                        prefs.setTalkOutput(it)
                        live.talk.reopenAudio()
                }

@Composable
private fun TalkBubbleContent(talk: Talk, name: String, avatar: String?, seen: String?, onOpen: () -> Unit, onEnd: () -> Unit, whole: WholeScreen?, prefs: AppPrefs, onRetry: (() -> Unit)?, modifier: Modifier, layout: PresenceLayout, vertical: Boolean, atRight: Boolean) =
        TalkPill(talk, name, avatar, seen, onOpen, onEnd, modifier, whole, prefs, layout, vertical, atRight, onRetry = onRetry)

// While dragging, the unit follows the finger; otherwise it follows the animated position.
private fun Density.floatingOffset(moved: Animatable<IntOffset, *>, dragging: MutableState<Boolean>, at: MutableState<PresencePoint>, area: IntSize, size: MutableState<IntSize>): IntOffset =
                if (dragging.value) spot(area, size, at.value) else moved.value

private fun setFloatingSize(size: MutableState<IntSize>, it: IntSize) {
                size.value = it
            }

/**
 * The floating presence unit inside its box: it rests on its standing spot,
 * follows the finger while dragged and remembers where it was put down.
 */
@Composable
private fun BoxWithConstraintsScope.floatingUnitBox(
    prefs: AppPrefs,
    content: TalkLayout,
) {
    val area = IntSize(constraints.maxWidth, constraints.maxHeight)
    var size by remember { mutableStateOf(IntSize.Zero) }
    val look by prefs.presenceLook.collectAsState()
    val layout = look.form
    val way = look.pillWay
    val stand = look.stand
    val slot = "app"
    // With no stored place, the unit starts at the right edge, 72% of the way down the free room.
    var at by remember { mutableStateOf(prefs.presencePlace(slot) ?: PresencePoint(1f, 0.72f)) }
    var put by remember { mutableStateOf(at) }
    var dragging by remember { mutableStateOf(false) }

    /* Top-left corner of the unit for a point given as fractions of the free room. */
    fun spot(c: PresencePoint): IntOffset = IntOffset(
        (c.x * (area.width - size.width)).roundToInt(),
        (c.y * (area.height - size.height)).roundToInt(),
    )

    /* While dragging the unit follows the raw point; at rest it settles on its standing spot. */
    val target = spot(if (dragging) at else at.standing(layout, way, stand))

    val moved = remember { Animatable(target, IntOffset.VectorConverter) }
    var known by remember { mutableStateOf(false) }
    LaunchedEffect(target, dragging) {
        // While dragging, the offset reads the raw point, so the animation is left alone.
        if (dragging) return@LaunchedEffect
        // The first settle snaps, so the unit appears in place instead of springing in from where
        // it was first measured.
        if (!known) { moved.snapTo(target); known = true; return@LaunchedEffect }
        if (moved.value != target) moved.animateTo(target, spring(stiffness = Spring.StiffnessLow))
    }

    // pointerInput restarts only when the area changes, so the gesture callbacks read these
    // holders to see the current layout, way and stand.
    val layoutNow = rememberUpdatedState(layout)
    val wayNow = rememberUpdatedState(way)
    val standNow = rememberUpdatedState(stand)
    val anywhere = Modifier
        .offset { if (dragging) spot(at) else moved.value }
        .onSizeChanged { size = it }
        .pointerInput(area) {
            // A drag is turned into fractions of the free room: with 200 px free, a 50 px drag
            // moves x by 0.25. The free room is held at no less than 1 px so a unit as big as the
            // area never divides by zero.
            detectDragGestures(
                /* Pick it up from where it rests, so the unit does not jump under the finger. */
                onDragStart = {
                    at = at.standing(layoutNow.value, wayNow.value, standNow.value)
                    dragging = true
                },
                onDrag = { change, drag ->
                    change.consume()
                    at = PresencePoint(
                        (at.x + drag.x / (area.width - size.width).coerceAtLeast(1)).coerceIn(0f, 1f),
                        (at.y + drag.y / (area.height - size.height).coerceAtLeast(1)).coerceIn(0f, 1f),
                    )
                },
                onDragEnd = { dragging = false; put = at; prefs.setPresencePlace(slot, at) },
                onDragCancel = { dragging = false },
            )
        }
    // This uses put, which changes only when a drag ends, so the vertical choice does not flip
    // mid-drag.
    content(anywhere, layout, way.vertical(put), at.x > 0.5f)
}

/** A talk pill's line card, widened by the room beside the bust. */
@Composable
private fun talkPillLineCard(line: PresenceLine, commSide: Dp) =
    PresenceLineCard(line, Modifier, commSide + ROOM_BY_SIDE)

/** A talk pill's card for plain text, widened by the room beside the bust. */
@Composable
private fun talkPillTextCard(text: String, commSide: Dp) =
    PresenceLineCard(PresenceLine(null, text), Modifier, commSide + ROOM_BY_SIDE)

/** Extra width added to the side width of a line card. */
private val ROOM_BY_SIDE = 104.dp

@Composable
private fun TalkPillContent(
    name: String,
    avatar: String?,
    prefs: AppPrefs?,
    talk: Talk,
    taking: State<Boolean>,
    muted: State<Boolean>,
    phase: State<MachineTalk.Phase>,
    speaking: Boolean,
    said: String?,
    look: State<PresenceLook>,
    over: Boolean,
    hint: String?,
    vertical: Boolean,
    shown: PresenceLayout,
    presence: Presence,
    commSide: Dp,
    unavailable: PresenceLine?,
    onOpen: () -> Unit,
    buttonsBefore: Boolean = false,
    corner: @Composable () -> Unit = {},
    whole: WholeScreen? = null,
    talks: LiveTalks? = null,
    onEnd: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Zero alpha hides the pill while taking but keeps its slot in the layout, so surrounding
    // content does not shift.
    Column(
        modifier = modifier.alpha(if (taking.value) 0f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The comm layout shows the said line itself, so only the other layouts put it above.
        if (shown != PresenceLayout.Comm) {
            (said ?: hint)?.let { PresenceSay(it) }
        }

        // One-line account of the talk state: the assistant's name and the current phase.
        val stateWord = if (speaking) "Перебить ответ" else "Вернуться в разговор"
        // Once the talk is over, the phase title replaces the mute note even if the microphone
        // stays muted.
        val stateNote = if (muted.value && !over) "микрофон выключен" else phaseTitle(phase.value).lowercase()
        val account = "$name, разговор: $stateNote"

        // Without prefs no outfit is applied, while noise is still read from the look.
        val outfit = if (prefs != null) look.value.outfitToday() else Outfit.None
        val noise = look.value.noise
        // An unavailable line takes precedence; otherwise the comm layout shows what was said.
        val noteLine = unavailable != null
        val lines: (@Composable () -> Unit)? =
            if (noteLine) {
                { talkPillLineCard(unavailable, commSide) }
            } else if (shown == PresenceLayout.Comm && said != null) {
                { talkPillTextCard(said, commSide) }
            } else {
                // With neither an unavailable line nor a comm said line, no lines slot is passed.
                null
            }
        // Only the comm layout carries the hint as an overlay.
        val overlay = if (shown == PresenceLayout.Comm) hint else null
        // The tap handler is remembered on speaking, talk, prefs and onOpen, so it is rebuilt when
        // any of them changes and never acts on a stale speaking flag.
        PresenceArrangement(
            layout = shown,
            presence = presence,
            name = name,
            avatar = avatar,
            onTap = remember(speaking, talk, prefs, onOpen) {
                {
                    // A tap during a spoken reply stops the speech instead of opening the
                    // conversation; the long press always opens it.
                    if (speaking) {
                        talk.stopSpeaking()
                        // With no prefs the interrupt still happens but is not recorded.
                        prefs?.talkInterruptLearned()
                    } else {
                        onOpen()
                    }
                }
            },
            onHold = onOpen,
            tapLabel = stateWord,
            holdLabel = "Вернуться в разговор",
            faceLabel = account,
            vertical = vertical,
            outfit = outfit,
            calling = true,
            hint = overlay,
            noise = noise,
            commSide = commSide,
            buttonsBefore = buttonsBefore,
            corner = corner,
            line = lines,
            withButtons = true,
            controls = { TalkControls(talk, whole, onEnd, talks) },
        )
    }
}

/** A floating unit's content: its modifier, its form, whether it stands upright and whether it is at the right. */
typealias TalkLayout = @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit

/** Top-left corner of a unit of [size] in [area] for a point given as fractions of the free room. */
private fun spot(area: IntSize, size: MutableState<IntSize>, c: PresencePoint): IntOffset = IntOffset(
    (c.x * (area.width - size.value.width)).roundToInt(),
    (c.y * (area.height - size.value.height)).roundToInt(),
)

/** A talk's phase as the face announces it. */
internal fun phaseTitle(phase: MachineTalk.Phase): String = Presence.ofTalk(phase).said()

/** The talk screen's header: the chat's title and how hard its agent thinks. */
@Composable
private fun TalkSessionHeader(live: LiveTalks.Live, s: SessionInfo) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(s.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        LiveTalkThinking(live, s)
    }
}

/** The collapsed talk: the assistant's face with the talk's controls, where the floating unit stands. */
@Composable
fun TalkPill(
    talk: Talk,
    name: String,
    avatar: String?,
    seen: String?,
    onOpen: () -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier,
    whole: WholeScreen?,
    prefs: AppPrefs,
    layout: PresenceLayout,
    vertical: Boolean,
    atRight: Boolean,
    onRetry: (() -> Unit)? = null,
) {
    val none = remember { MutableStateFlow(false) }
    val phase = talk.phase.collectAsState()
    val lines by talk.lines.collectAsState()
    val presence = rememberTalkPresence(talk, whole)
    val speaking = presence.activity == Presence.Activity.Speaking
    // A look at the screen is told first; otherwise, while the assistant speaks, what it says.
    val said = seen ?: lines.lastOrNull()?.takeIf { speaking && !it.mine && it.other == null }?.text
    TalkPillContent(
        name = name, avatar = avatar, prefs = prefs, talk = talk,
        taking = (whole?.taking ?: none).collectAsState(), muted = talk.muted.collectAsState(), phase = phase,
        speaking = speaking, said = said, look = prefs.presenceLook.collectAsState(),
        over = phase.value == MachineTalk.Phase.Ended || phase.value == MachineTalk.Phase.Unavailable,
        hint = rememberInterruptHint(speaking, prefs, free = said == null),
        vertical = vertical, shown = layout, presence = presence, commSide = commFaceSide(),
        unavailable = rememberUnavailableLine(talk, onRetry, onEnd), onOpen = onOpen,
        // At the right edge the controls come before the face, towards the room.
        buttonsBefore = atRight, whole = whole, talks = LocalChatRegistry.current?.talks, onEnd = onEnd,
        modifier = modifier,
    )
}
