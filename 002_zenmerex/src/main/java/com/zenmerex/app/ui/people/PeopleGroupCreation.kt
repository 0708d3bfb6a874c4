package com.zenmerex.app.ui.people

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.groupTitle
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.pageColor
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens

fun TeamProfiles.Profile.groupCreationSummary(): String =
    "${groupTitle(answers)} · ${sees.title}"

/** Keeps only the chosen ids in both whitelists; a whitelist mode left without
 *  anyone falls back to the owner / call audience. */
fun TeamProfiles.Profile.forChosenFriends(
    ids: Set<String>,
): TeamProfiles.Profile {
    // Filtering the stored whitelists keeps their order and never adds chosen ids that were not
    // already listed. For example, ["a","b"] with ids {"b","c"} gives ["b"].
    val members = answersWhitelist.filter { it in ids }
    val authors = seesWhitelist.filter { it in ids }
    // An empty whitelist is not kept in whitelist mode. Answers falls back to Owner and Sees to
    // Call, so an empty ids set always yields Owner and Call for those two modes.
    return copy(
        answers = if (answers == TeamProfiles.Answers.Whitelist && members.isEmpty())
            TeamProfiles.Answers.Owner else answers,
        sees = if (sees == TeamProfiles.Sees.Selected && authors.isEmpty())
            TeamProfiles.Sees.Call else sees,
        answersWhitelist = members,
        seesWhitelist = authors,
    )
}

/** Screen for creating a new group: a sheet on wide windows, a full-screen
 *  dialog otherwise, with a confirmation before closing. */
@Composable
fun NewGroupPage(
    client: HappierClient,
    onBack: () -> Unit,
    onCreated: (groupId: String) -> Unit,
    assistantsOnly: Boolean = false,
) {
    val friends = rememberGroupFriends(client)
    // The draft is keyed on the client, so a different client starts a fresh draft.
    val draft = remember(client) { NewGroupDraft() }
    val scope = rememberCoroutineScope()
    val wide = windowClass().sheetsAsDialogs
    val heading = if (assistantsOnly) "Группа ассистентов" else "Новая группа"
    var confirmClose by remember { mutableStateOf(false) }
    fun back() = goBack(draft, onBack, onCreated) { confirmClose = true }
    val body = @Composable { pageContent(wide, draft, onCreated, onBack, { back() }, client, heading, friends, scope, assistantsOnly) }
    // Wide windows get a sheet; narrow ones a full-screen dialog.
    if (wide) {
        val scheme = MaterialTheme.colorScheme
        // Without app tokens the sheet uses the light container colour.
        val dark = LocalAppTokens.current?.dark ?: false
        AdaptiveSheet(
            onDismiss = { back() },
            resizable = true,
            maxWidth = 560.dp,
            container = if (dark) scheme.surfaceContainer else pageColor(),
            scrim = scheme.scrim.copy(alpha = 0.4f),
            elevation = 0.dp,
            content = { sheetContent(body) },
        )
    } else {
        Dialog(
            onDismissRequest = { back() },
            properties = fullScreenDialogProperties(),
            content = { dialogContent(body) },
        )
    }
    // The prompt sits over the sheet or dialog. Dismissing it only hides it and keeps the draft,
    // and confirming calls onBack.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = { discardButton(onBack) },
            dismissButton = { keepEditingButton { confirmClose = false } },
            title = { discardTitle() },
            text = { discardText() },
        )
    }
}
