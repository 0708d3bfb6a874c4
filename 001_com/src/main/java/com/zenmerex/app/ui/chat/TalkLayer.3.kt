package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient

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
        bindPlatform(platform, this)
    }

    val seen = rememberSeen(talks.looked)

    // Collects the transcript for as long as this talk is shown.
    LaunchedEffect(live) {
        // The empty collector only keeps the flow active; it is cancelled when live changes or
        // this view leaves composition.
        live.talk.lines.collect { }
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
        val screensChoice = screens.value to remember(talks) { { on: Boolean -> switchScreens(talks, screens, on) } }
        // With no whole-screen target there is no whole-screen choice, and a talk without devices
        // gets no device choice.
        val wholeChoice = whole?.let {
            WholeScreenChoice(
                wholeOn.value,
                remember(talks) { { on: Boolean -> switchWholeScreen(talks, wholeOn, on) } },
                it,
            )
        }
        val deviceChoice = live.talk.devices?.let { d ->
            TalkDeviceChoice(
                d,
                prefs.talkInput(),
                prefs.talkOutput(),
                remember(prefs, live) { { id: String -> pickInput(prefs, live, id) } },
                remember(prefs, live) { { id: String -> pickOutput(prefs, live, id) } },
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
