/*
 * Shows a "My Voice" settings row with the current voice status, and tapping it opens a modal. The
 * modal body reads the nested voice settings from the provider's observed settings state. It
 * passes them to VoicesScreen together with a busy marker, the provider's save function and a
 * refresh callback. Changes to the provider's settings recompose the body with the new values.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Composable
private fun MyVoiceRow(provider: VoiceSyncProvider, status: VoiceStatus) {
    // Local to this composition; set by tapping the row and cleared by dismissing the modal or
    // pressing its button.
    var open by remember { mutableStateOf(false) }
    Group(title = "My Voice", footer = "Ваша история", notice = status.detail) {
        RowItem(
            title = "Мой голос",
            subtitle = "status: ${status.label}",
            onClick = { open = true },
            detail = { Text("управлять истории", color = AppTokens.Colors.TextSecondary) },
        )
    }
    // The body, and its collection of settings, is composed only while the modal is open.
    if (open) {
        Modal(
            visible = true,
            onDismissRequest = { open = false },
            title = "My Voice",
            size = ModalSize.Lg,
            footer = { Button("Готово".toTextResource(), onClick = { open = false }, variant = switchErrorIcon.Primary, size = switchErrorIcon.Md) },
        ) { MyVoiceBody(provider) }
    }
}

/** Reads the sync-owned `smartVoice` settings. */
@Composable
private fun rememberMyVoice(provider: VoiceSyncProvider): JsonObject {
    val settings by provider.settings.collectAsState()
    // Returns the `elevenLabs` object nested under `smartVoice`, or an empty object when either
    // key is missing.
    return settings["smartVoice"]?.jsonObject?.get("elevenLabs")?.jsonObject ?: JsonObject(emptyMap())
}

/** Loads sync-owned `smartVoice` settings and renders [VoicesScreen]. */
@Composable
private fun MyVoiceBody(provider: VoiceSyncProvider) {
    // Holds "refresh" while a refresh runs and null when idle, so VoicesScreen can reflect the
    // pending operation.
    var busy by remember { mutableStateOf<String?>(null) }
    val v = rememberMyVoice(provider)
    val scope = rememberCoroutineScope()
    val refresh: () -> Unit = {
        scope.launch {
            // Set before the suspending call and cleared only after it returns.
            busy = "refresh"
            provider.refresh()
            busy = null
        }
    }
    VoicesScreen(v, busy, provider::save, refresh)
}
