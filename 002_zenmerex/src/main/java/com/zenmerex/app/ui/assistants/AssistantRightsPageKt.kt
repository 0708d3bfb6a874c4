package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.chat.peerTrustSummary
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider

// Header of a rights place page: the place's icon tile, the title and a hint for that place.
@Composable
private fun RightsPlaceHeader(place: RightsPlace, assistant: Assistants.Assistant) {
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(icon = place.icon, hue = place.hue)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(text = "Права " + assistant.name, style = MaterialTheme.typography.titleMedium)
            val id = place.id
            // A null id stands for the personal chat.
            val context = when {
                id == null -> "Личный чат → Поручения → Их агенты. Получают эти права. Для существующего проекта нужен доступ на запись к его папке."
                // Only the exact id "game" gets this warning. Every other non-null id falls
                // through to the group hint.
                id == "game" -> "Открывайте в играх только то, что готовы доверить другим игрокам."
                else -> "Здесь задаются права ассистента для этой группы. Настройка «Кому отвечает» определяет, чьи обращения запускают ответ. Ответ виден всей группе."
            }
            AppText(text = context, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun BrowserRowContent(browser: AssistantBrowserState) {
    // This is the same row TrustRows shows to read-only viewers.
    AssistantBrowserRow(browser)
}

/**
 * The trust row is shown whatever canEdit is. Only the read-only browser row depends on canEdit
 * and a non-null browser.
 */
@Composable
private fun TrustRows(canEdit: Boolean, browser: AssistantBrowserState?, session: SessionInfo, trustOpen: MutableState<Boolean>) {
    // Read-only viewers see the browser state here instead of its editable control.
    if (!canEdit && browser != null) { AssistantBrowserRow(browser); RowDivider(true) }
    // Clicking only raises the caller-held flag. The row's value is the summary of
    // PeerHolds.chatTrust for this session, so it is recomputed on each recomposition.
    NavRow(title = "Принимать без подтверждения от…", icon = Icons.Outlined.HowToReg, value = peerTrustSummary(PeerHolds.chatTrust(session)), hue = Hue.Blue, onClick = { trustOpen.value = true })
}
