/*
 * Lays out a bottom-sheet body for choosing among candidate chats and assistants: a title and
 * hint, the candidates split into an assistant group and a chat group, an error line and a save
 * button. The selection lives in the caller's chosen list. Saving hands scope, saving, error,
 * onSave, chosen and onDismiss to onSaveClick, and saving drives both the button label and whether
 * it is enabled.
 */
package com.zenmerex.app.ui.chat

// Stays out of the build: a second sheet layout from the first commit's PeerHoldViews.kt that
// nothing calls and that uses names defined nowhere in the project (assistantsGroup, chatsGroup,
// errorMessage, onSaveClick). PeerTrustSheet in PeerHoldViews.kt is the sheet in use.

@Composable
private fun SaveButtonContent(saving: MutableState<Boolean>, rowScope: RowScope) {
    // The label reads isSaving(saving) on every composition, so it switches between "Сохраняю…"
    // and "Сохранить" whenever saving changes.
    AppText(if (isSaving(saving)) "Сохраняю…" else "Сохранить")
}

/**
 * chosen, error and saving are state holders owned by the caller, so the sheet holds no selection
 * of its own and any change to them recomposes it.
 */
@Composable
private fun SheetContent(title: String, footer: String, candidates: List<PeerTrustCandidate>, gone: List<PeerTrustCandidate>, scope: CoroutineScope, onSave: (List<PeerTrustCandidate>, List<PeerTrustCandidate>) -> Unit, onDismiss: () -> Unit, chosen: SnapshotStateList<PeerTrustCandidate>, error: MutableState<String?>, saving: MutableState<Boolean>, sheetScope: ColumnScope) {
    // The column scrolls so long candidate lists still reach the save button. The navigation-bar
    // padding keeps that button clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding(),
    ) {
        AppText(title, style = MaterialTheme.typography.titleLarge)
        Hint(footer, modifier = Modifier.padding(top = 4.dp))

        // Gone candidates are listed after the current ones in each group.
        val assistants = candidates.filter { it.assistant } + gone.filter { it.assistant }
        // For example, candidates [A (assistant), B] and gone [C (assistant)] give assistants [A,
        // C] and chats [B].
        val chats = candidates.filter { !it.assistant } + gone.filter { !it.assistant }
        // The empty hint appears only when neither group has anyone, including gone candidates.
        if (assistants.isEmpty() && chats.isEmpty()) {
            // The hint does not replace the groups. The two checks below are separate, and in this
            // case both of them fail anyway.
            Hint("Других ваших чатов пока нет", modifier = Modifier.padding(top = 12.dp))
        }

        // A group's header is drawn only when that group has entries.
        if (assistants.isNotEmpty()) {
            Group("Ассистенты") { assistantsGroup(assistants, chosen, this) }
        }
        if (chats.isNotEmpty()) {
            Group("Чаты") { chatsGroup(chats, chosen, this) }
        }

        // Whether an error line appears depends only on errorMessage(error); when it yields null,
        // nothing is drawn.
        errorMessage(error)?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) }
        // The click lambda is remembered only on scope, onSave and onDismiss. saving, error and
        // chosen are state holders read when clicked, so their changes need no new lambda. The
        // button is disabled while isSaving is true, so a second click can't start an overlapping
        // save.
        Button(onClick = remember(scope, onSave, onDismiss) { { onSaveClick(scope, saving, error, onSave, chosen, onDismiss) } }, enabled = !isSaving(saving), shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 48.dp), content = { SaveButtonContent(saving, this) })
    }
}

