package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.flow.StateFlow

@Composable
fun FloatingAssistantSettingsSheet(
    prefs: DesktopPrefs,
    client: HappierClient,
    speaker: StateFlow<DesktopTts?>,
    appPrefs: AppPrefs,
    dismiss: () -> Unit,
) = AdaptiveSheet(dismiss) {
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        FloatingAssistantGroup(prefs, client, speaker, appPrefs)
    }

    // The close row sits outside the scrolling column, so it stays visible however long the
    // settings list grows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.End,
    ) { TextButton(dismiss) { Text("Готово") } }
}

// Switch row shown inside the Group of FloatingAssistantGroup.
@Composable
private fun FloatingEnabledSwitch(prefs: DesktopPrefs) {
    // Keyed on prefs, so the same handler is reused across recompositions and rebuilt only when a
    // different prefs object arrives.
    val onChange = remember(prefs) {
        { enabled: Boolean ->
            prefs.floatingEnabled = enabled
            // Turning the assistant on also reopens a previously closed floating window.
            if (enabled) {
                prefs.floatingClosed = false
            }
        }
    }
    SwitchRow(
        "Показывать",
        "Лицо ассистента поверх окон; разговор — всегда в нём",
        prefs.floatingEnabled,
        Icons.Outlined.PictureInPicture,
        hue = Hue.Violet,
        onCheckedChange = onChange,
    )
}
