package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.UnitButton
import com.zenmerex.app.ui.assistants.UnitButtonKind
import kotlinx.coroutines.flow.MutableStateFlow

// Control bar of a running talk: mute toggle, screen-sharing toggle and the end button.
@Composable
fun TalkControls(talk: Talk, whole: WholeScreen?, onEnd: () -> Unit,
    talks: LiveTalks? = localChatRegistry.current?.talks) {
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
