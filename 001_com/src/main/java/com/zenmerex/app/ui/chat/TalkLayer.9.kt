package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLine

@Composable
private fun TalkPillContent(
    name: String,
    avatar: String,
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
    commSide: Float,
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
        modifier = modifier.alpha(if (talkPillTaking(taking)) 0f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The comm layout shows the said line itself, so only the other layouts put it above.
        if (shown != PresenceLayout.Comm) {
            (said ?: hint)?.let { TalkPillSaid(it) }
        }

        // One-line account of the talk state: the assistant's name and the current phase.
        val stateWord = if (speaking) "Перебить ответ" else "Вернуться в разговор"
        // Once the talk is over, the phase title replaces the mute note even if the microphone
        // stays muted.
        val stateNote = if (talkPillMuted(muted) && !over) "микрофон выключен" else phaseTitle(talkPillPhase(phase)).lowercase()
        val account = "$name, разговор: $stateNote"

        // Without prefs no outfit is applied, while noise is still read from the look.
        val outfit = if (prefs != null) talkPillLook(look).outfitToday() else Outfit.None
        val noise = talkPillLook(look).noise
        // An unavailable line takes precedence; otherwise the comm layout shows what was said.
        val noteLine = unavailable != null
        val lines: (@Composable () -> Unit)? =
            if (noteLine) {
                { talkPillUnavailableLine(unavailable, commSide) }
            } else if (shown == PresenceLayout.Comm && said != null) {
                { talkPillSaidLine(said, commSide) }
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
            label = name,
            avatar = avatar,
            onTap = remember(speaking, talk, prefs, onOpen) {
                {
                    // A tap during a spoken reply stops the speech instead of opening the
                    // conversation; the double tap always opens it.
                    if (speaking) {
                        talk.stopSpeaking()
                        // With no prefs the interrupt still happens but is not recorded.
                        prefs?.talkInterruptLearned()
                    } else {
                        onOpen()
                    }
                }
            },
            onDoubleTap = onOpen,
            action = stateWord,
            doubleTapAction = "Вернуться в разговор",
            stateWord = account,
            fill = vertical,
            outfit = outfit,
            talking = true,
            overlay = overlay,
            noise = noise,
            commSide = commSide,
            buttonsBefore = buttonsBefore,
            corner = corner,
            lines = lines,
            controlsShown = true,
            controls = { TalkControls(talk, whole, onEnd, talks) },
        )
    }
}
