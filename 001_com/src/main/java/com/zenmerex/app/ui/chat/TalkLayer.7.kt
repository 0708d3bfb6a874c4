package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceIncomingCall
import com.zenmerex.app.ui.assistants.PresenceLooked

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
                        onOpen = remember(call, registry, host) {
                                {
                                        // Runs before the canTalk check, so opening always defers
                                        // the call; when canTalk is false no talk starts.
                                        LiveTalks.later(call)
                                        val controller = registry.forSession(call.sessionId)
                                        if (controller.canTalk) controller.startTalk(host)
                                }
                        },
                        onDecline = remember(call) { { LiveTalks.later(call) } },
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
        talks.screens = on
}

private fun setLiveWholeScreen(talks: LiveTalks, wholeOn: MutableState<Boolean>, on: Boolean) {
                        wholeOn.value = on
                        talks.wholeScreen = on
                }

private fun setLiveTalkInput(prefs: AppPrefs, live: LiveTalks.Live, it: String) {
                        // The preference is stored before reopening, so it stays saved even if
                        // reopenAudio throws.
                        prefs.talkInput = it
                        live.talk.reopenAudio()
                }

private fun setLiveTalkOutput(prefs: AppPrefs, live: LiveTalks.Live, it: String) {
                        // Same order as the input setter: store first, then reopen audio.
                        prefs.talkOutput = it
                        live.talk.reopenAudio()
                }

@Composable
private fun TalkBubbleContent(talk: Talk, name: String, avatar: String?, seen: String?, onOpen: () -> Unit, onEnd: () -> Unit, whole: WholeScreen, prefs: AppPrefs, onRetry: (() -> Unit)?, modifier: Modifier, layout: PresenceLayout, vertical: Boolean, atRight: Boolean) =
        TalkPill(talk, name, avatar, seen, onOpen, onEnd, modifier, whole, prefs, layout, vertical, atRight, onRetry = onRetry)

// While dragging, the unit follows the finger; otherwise it follows the animated position.
private fun Density.floatingOffset(moved: Animatable<IntOffset, *>, dragging: MutableState<Boolean>, at: MutableState<PresencePoint>, area: Long, size: MutableState<IntSize>): IntOffset =
                if (dragging.value) spot(area, size, at.value) else moved.value

private fun setFloatingSize(size: MutableState<IntSize>, it: IntSize) {
                size.value = it
            }
