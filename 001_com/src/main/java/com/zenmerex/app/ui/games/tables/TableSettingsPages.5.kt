package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.PageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun sideSetSettings(settings: State<JsonObject>): JsonObject = settings.value

private fun sideSetList(set: MutableState<List<String>>): List<String> = set.value

private fun setSideSetList(set: MutableState<List<String>>, list: List<String>) {
    set.value = list
}

private fun sideSetFailed(failed: MutableState<Boolean>): Boolean = failed.value

private fun setSideSetFailed(failed: MutableState<Boolean>, isFailed: Boolean) {
    failed.value = isFailed
}

private fun tableLookSettings(settings: State<JsonObject>): JsonObject = settings.value

private fun tableLookOwned(own: State<List<GrantBook.Owned>>): List<GrantBook.Owned> = own.value

private fun tableLookTables(tables: State<Map<String, TableItem>>): Map<String, TableItem> = tables.value

private fun tableLookFailed(failed: MutableState<Boolean>): Boolean = failed.value

private fun setTableLookFailed(failed: MutableState<Boolean>, isFailed: Boolean) {
    failed.value = isFailed
}

// Any failure while choosing the look only raises the failed flag.
private fun chooseTableLook(
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
    c: Cosmetic,
) {
    scope.launch {
        // Success never clears the failed flag, so an earlier failure stays raised until something
        // else resets it.
        runCatching { client.chooseLook(c) }
            .onFailure { setTableLookFailed(failed, true) }
    }
}

// Applies the change to the game settings stored in the account settings JSON.
private fun saveTableLook(
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
    change: (GameSettings) -> GameSettings,
) {
    scope.launch {
        runCatching {
            // The change is applied to GameSettings parsed from the JSON passed to the update, not
            // to the screen's settings state, and the result is written back into that JSON.
            client.updateAccountSettings { s ->
                GameSettings.with(s, change(GameSettings.of(s)))
            }
        }.onFailure { setTableLookFailed(failed, true) }
    }
}

private fun tableLookTab(tab: MutableState<Int>): Int = tab.value

private fun setTableLookTab(tab: MutableState<Int>, value: Int) {
    tab.value = value
}

@Composable
private fun sideSetTopBar(onBack: () -> Unit) {
    PageBar("Свой набор", onBack, compact = true)
}

private fun removeSideSetCard(card: String, set: MutableState<List<String>>) {
    // List minus removes only the first occurrence of card, so duplicates of the same card stay in
    // the set; an absent card leaves the contents unchanged.
    setSideSetList(set, sideSetList(set) - card)
}

private fun cardSemantics(card: String, semantics: SemanticsPropertyReceiver) {
    // The label joins the card's words with the remove action, so screen readers announce what
    // tapping does.
    semantics.contentDescription = sideWords(card) + ", убрать"
    semantics.role = Role.Button
}
