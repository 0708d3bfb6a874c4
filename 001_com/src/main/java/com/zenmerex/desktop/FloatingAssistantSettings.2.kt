package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Switch
import com.zenmerex.app.ui.settings.SettingsExtraPage
import kotlinx.coroutines.flow.StateFlow

// ═════════════════════════════════════════════════════════════
// «Помощник на экране» — настройки окна-помощника
// ═════════════════════════════════════════════════════════════
//
// Страница попадает в «Настройки» как [SettingsExtraPage] + [pageContent].

/** Страница «Помощник на экране» в «Настройках». */
fun floatingAssistantSettingsPage(
    prefs: DesktopPrefs,
    appPrefs: AppPrefs? = null,
): SettingsExtraPage = SettingsExtraPage(
    title = "Помощник на экране",
    subtitle = "Лицо ассистента поверх окон",
    icon = Icons.Outlined.Assistant,
    pageFilled = true,
    hue = Hue.Pink,
    pageContent = { pageContent(prefs) },
    extras = { client, unused -> pageExtras(prefs, appPrefs, client, unused) },
)

/** Переключатель «Показывать» для окна-помощника. */
@Composable
fun FloatingShowSwitch(prefs: DesktopPrefs) {
    val version by prefs.floatingVersion.collectAsState()
    // Чтение версии подписывает переключатель на перерисовку при изменении настроек.
    @Suppress("UNUSED_VARIABLE") val unused = version
    Row(
        modifier = Modifier.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppText(
            "Показывать",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The checked state is read from prefs on each recomposition, and the version read above
        // is what triggers one when settings change.
        Switch(
            checked = prefs.floatingEnabled,
            onCheckedChange = remember(prefs) { { v: Boolean -> onFloatingShowChanged(prefs, v) } },
        )
    }
}

/** Лист настроек помощника в адаптивной шторке. */
@Composable
fun FloatingAssistantSettingsSheet(
    prefs: DesktopPrefs,
    client: HappierClient,
    speaker: StateFlow<Speaker.State>? = null,
    appPrefs: AppPrefs? = null,
    dismiss: () -> Unit,
) {
    AdaptiveSheet(onDismiss = dismiss) {
        // dismiss goes both to the sheet and to its content, so the content can close the sheet
        // itself; this hands over the sheet's scope.
        sheetContent(prefs, client, speaker, appPrefs, dismiss, this)
    }
}
