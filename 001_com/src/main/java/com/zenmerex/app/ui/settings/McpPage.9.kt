package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// Members declared elsewhere in this file and used here:
// @Composable private fun SharedRow(c: HappierClient.CatalogMcp, result: HappierClient.McpTestResult?, busy: Boolean, switching: Boolean, onSwitch: (Boolean) -> Unit, onMore: () -> Unit)
// private fun sharedConnectorsBusy(busy: MutableState<String>): String
// private fun sharedConnectorsResults(results: MutableState<Map<String, HappierClient.McpTestResult>>): Map<String, HappierClient.McpTestResult>
// private fun sharedConnectorsSetSharedOpen(sharedOpen: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?)
// private fun sharedConnectorsSetConfirmDelete(confirmDelete: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?)
// private fun sharedConnectorsOp(scope: CoroutineScope, busy: MutableState<String>, error: MutableState<String>, key: String, block: suspend () -> Unit)
// private fun sharedConnectorsSwitch(c: HappierClient.CatalogMcp, client: HappierClient, scope: CoroutineScope, busy: MutableState<String>, error: MutableState<String>, on: Boolean)
// private fun sharedConnectorsOpenSheet(c: HappierClient.CatalogMcp, sharedOpen: MutableState<HappierClient.CatalogMcp?>)
// private fun sharedConnectorsTest(checker: MachineInfo, error: MutableState<String>, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, scope: CoroutineScope, busy: MutableState<String>, key: String, c: HappierClient.CatalogMcp)
// private fun tools(n: Int): String

// --- Подключения (shared) --------------------------------------------------

// One row per shared connector; "c:" marks a running check, "t:" a running switch.
@Composable
private fun ColumnScope.sharedConnectorsRows(mcps: List<HappierClient.CatalogMcp>, scope: CoroutineScope, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, busy: MutableState<String>, error: MutableState<String>, sharedOpen: MutableState<HappierClient.CatalogMcp?>) {
    mcps.forEach { c ->
        val caseKey = "c:" + c.id
        // Results are stored under the same "c:" key that marks a running check. A connector that
        // was never checked gets a null result.
        val r = sharedConnectorsResults(results)[caseKey]
        SharedRow(
            c = c,
            result = r,
            busy = sharedConnectorsBusy(busy) == caseKey,
            switching = sharedConnectorsBusy(busy) == ("t:" + c.id),
            onSwitch = { on ->
                sharedConnectorsSwitch(c, client, scope, busy, error, on)
            },
            onMore = { sharedConnectorsOpenSheet(c, sharedOpen) },
        )
    }
}

private fun sharedConnectorsAdd(onAdding: (Boolean) -> Unit, client: HappierClient, scope: CoroutineScope, busy: MutableState<String>, error: MutableState<String>, drafts: List<HappierClient.AddDraft>) {
    // onAdding(false) is called before the save is launched, so it happens whatever the outcome.
    // The "add" key marks the whole batch as busy.
    onAdding(false)
    sharedConnectorsOp(scope, busy, error, "add") { sharedConnectorsAddDrafts(drafts, client) }
}

/**
 * Saves run one after another in list order, and each id is also used as the title. If one save
 * throws, the later drafts are not saved. An empty list makes no calls.
 */
private suspend fun sharedConnectorsAddDrafts(drafts: List<HappierClient.AddDraft>, client: HappierClient) {
    drafts.forEach { d ->
        client.saveMcp(
            id = d.id,
            title = d.id,
            scopeHint = "home",
            environmentVariables = d.environmentVariables,
            scope = "profile",
            profileId = d.profileId,
        )
    }
}

private fun sharedConnectorsRunTest(key: String, c: HappierClient.CatalogMcp, checker: MachineInfo, error: MutableState<String>, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, scope: CoroutineScope, busy: MutableState<String>) {
    sharedConnectorsTest(checker, error, client, results, scope, busy, key, c)
}

// Closes the sheet and asks for confirmation before deleting.
private fun sharedConnectorsAskDelete(c: HappierClient.CatalogMcp, sharedOpen: MutableState<HappierClient.CatalogMcp?>, confirmDelete: MutableState<HappierClient.CatalogMcp?>) {
    // The sheet is cleared before the confirmation is set, so only one of the two holds a
    // connector at a time.
    sharedConnectorsSetSharedOpen(sharedOpen, null)
    sharedConnectorsSetConfirmDelete(confirmDelete, c)
}

private fun sharedConnectorsConfirmDelete(confirmDelete: MutableState<HappierClient.CatalogMcp?>, client: HappierClient, c: HappierClient.CatalogMcp, scope: CoroutineScope, busy: MutableState<String>, error: MutableState<String>) {
    // The confirmation is cleared before the delete is launched, so the dialog state is reset even
    // if the delete fails.
    sharedConnectorsSetConfirmDelete(confirmDelete, null)
    sharedConnectorsOp(scope, busy, error, "del") { sharedConnectorsDeleteRemote(client, c) }
}

private suspend fun sharedConnectorsDeleteRemote(client: HappierClient, toDelete: HappierClient.CatalogMcp) {
    // Only a scope of exactly "profile" is deleted as "profile" with its scopeRef. Any other
    // value, null included, is deleted as "global" with no ref.
    client.deleteMcp(toDelete.id, if (toDelete.scope == "profile") "profile" else "global", if (toDelete.scope == "profile") toDelete.scopeRef else null)
}

@Composable
private fun sharedConnectorsDeleteButton(scope: CoroutineScope, client: HappierClient, c: HappierClient.CatalogMcp, confirmDelete: MutableState<HappierClient.CatalogMcp?>, busy: MutableState<String>, error: MutableState<String>) {
    TextButton({ sharedConnectorsConfirmDelete(confirmDelete, client, c, scope, busy, error) }) { AppText("Удалить") }
}

@Composable
private fun sharedConnectorsCancelButton(confirmDelete: MutableState<HappierClient.CatalogMcp?>) {
    TextButton({ sharedConnectorsSetConfirmDelete(confirmDelete, null) }) { AppText("Отмена") }
}

@Composable
private fun deleteTitle(c: HappierClient.CatalogMcp) {
    // Falls back to name when title is null.
    AppText("Удалить «${c.title ?: c.name}»?")
}

private fun placeTileSemantics(sel: Boolean, m: SemanticsPropertyReceiver) {
    // Reports the tile's selection state to accessibility services.
    m.selected = sel
}

@Composable
private fun sharedRowMoreIcon(c: HappierClient.CatalogMcp) {
    Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = "Действия с «${c.title ?: c.name}»")
}

@Composable
private fun ColumnScope.sharedSheetActions(busy: Boolean, result: HappierClient.McpTestResult?, onTest: () -> Unit, onDelete: () -> Unit) {
    // A stored result wins over the busy text, and a missing toolCount is shown as 0 tools. With
    // no result and no running check there is no subtitle. The row is disabled while busy, so a
    // second check cannot start.
    ActionRow(
        title = "Проверить",
        icon = Icons.Outlined.Refresh,
        subtitle = (
            result?.let { if (it.ok) "Работает: ${tools(it.toolCount ?: 0)}" else "Не запускается: ${it.error ?: "ошибка"}" }
                ?: if (busy) "Проверяю…" else null
            ),
        enabled = !busy,
        onClick = onTest,
    )
    ActionRow(
        title = "Удалить из общих",
        icon = Icons.Outlined.DeleteOutline,
        danger = true,
        onClick = onDelete,
    )
}
