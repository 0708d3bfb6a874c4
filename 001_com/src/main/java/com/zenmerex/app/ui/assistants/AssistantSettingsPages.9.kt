package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.peerTrustSummary
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.rightsPageBody(
    provider: Boolean,
    session: SessionInfo,
    trustOpen: MutableState<Boolean>,
    browser: AssistantBrowserState?,
    sandbox: AssistantSandboxState?,
) {
    // The trust row appears only for a provider.
    if (provider) {
        val summary = peerTrustSummary(PeerHolds.chatTrust(session))
        NavRow(
            title = "Принимать без подтверждения от…",
            icon = Icons.Outlined.HowToReg,
            hue = Hue.Blue,
            trailing = summary,
            onClick = { trustOpen.value = true },
        )
    }

    // The browser and sandbox rows appear only when their state is non-null.
    if (browser != null) {
        AssistantBrowserRow(browser)
    }
    if (sandbox != null) {
        AssistantSandboxRow(sandbox)
    }
}

@Composable
private fun ColumnScope.notifyPageBody(
    shown: NotifyPolicy.Chat?,
    pending: MutableState<ChatNotify.Choice?>,
    failed: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    a: Assistants.Assistant,
) {
    // Tapping the already selected choice starts no save.
    for (c in ChatNotify.choices) {
        // One lock for all rows: while a save is pending no choice can be tapped, so only one save
        // runs at a time.
        val locked = pending.value != null
        ChoiceRow(
            title = c.title,
            subtitle = c.subtitle,
            selected = c.value == shown,
            enabled = !locked,
            showCheckWhenIdle = true,
            onClick = {
                if (c.value != shown) {
                    // Set before launching so the rows lock on the next recomposition, before the
                    // save finishes.
                    pending.value = c
                    // Clears the previous error so it is not shown while the new save is in
                    // flight.
                    failed.value = null
                    scope.launch { notifyPageSave(client, a, c, failed, pending) }
                }
            },
        )
    }
}

@Composable
private fun voicePageSpeakRows(
    reason: String?,
    speak: Boolean,
    prefs: AppPrefs,
    sid: String,
    controller: ChatController?,
    all: Boolean,
) {
    // A non-null reason disables the switch and shows it off, whatever value is stored; the stored
    // value is left unchanged.
    SwitchRow(
        title = "Озвучивать ответы",
        subtitle = reason,
        icon = Icons.AutoMirrored.Outlined.VolumeUp,
        hue = Hue.Pink,
        checked = speak && reason == null,
        enabled = reason == null,
        onCheckedChange = { on ->
            prefs.setAutoSpeak(sid, on)
            if (!on && controller != null) {
                // Turning speech off also stops speech already playing, but only when a controller
                // is present.
                controller.stopAutoSpeaking()
            }
        },
    )
    SwitchRow(
        title = "Читать всё, включая код",
        subtitle = null,
        icon = Icons.Outlined.Code,
        hue = Hue.Blue,
        checked = all && reason == null,
        enabled = reason == null,
        onCheckedChange = { prefs.setTtsReadAll(sid, it) },
    )
}

@Composable
private fun voicePageStressRow(
    stress: Boolean,
    reason: String?,
    prefs: AppPrefs,
    sid: String,
) {
    SwitchRow(
        title = "Ударения",
        subtitle = null,
        icon = Icons.Outlined.RecordVoiceOver,
        hue = Hue.Violet,
        checked = stress && reason == null,
        enabled = reason == null,
        onCheckedChange = { on ->
            prefs.setTtsStress(sid, on)
        },
    )
}
