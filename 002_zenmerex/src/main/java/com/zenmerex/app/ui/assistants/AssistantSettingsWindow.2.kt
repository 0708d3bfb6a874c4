package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.settings.SettingsRequest

@Composable
private fun AssistantMenuHead(a: Assistants.Assistant, host: String?, online: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssistantAvatar(a.name, a.avatar, 44.dp)
        Spacer(Modifier.width(12.dp))
        // Weight gives the text the remaining width, so long names ellipsize instead of pushing
        // the row.
        Column(Modifier.weight(1f)) {
            AppText(a.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows the host, with an offline suffix when not online; with no host, a generic
            // settings subtitle.
            AppText(
                if (host != null) (if (online) host else "$host · не в сети") else "Настройки ассистента",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun openFound(
    openPage: (AssistantPage) -> Unit,
    state: AssistantSettingsState,
    onOpenApp: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    restartOpen: MutableState<Boolean>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    e: SettingsIndex.Entry,
) {
    // Restart opens its dialog but keeps the search query and mode; every other assistant target
    // navigates and then clears search.
    when (val t = e.target) {
        is SettingsIndex.Target.Assistant -> if (t.page == "Restart") restartOpen.value = true
        else {
            // A page name matching no AssistantPage entry opens nothing, yet search is still
            // cleared below.
            AssistantPage.entries.firstOrNull { it.name == t.page }?.let(openPage)
            query.value = ""; searching.value = false
        }
        is SettingsIndex.Target.App -> if (!state.busy) {
            if (onOpenApp != null) onOpenApp(t.page) else {
                // Without an onOpenApp handler, the page is handed over through SettingsRequest,
                // and this window closes.
                SettingsRequest.page.value = t.page; onDismiss()
            }
        }
    }
}
