package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Applies [change] to the assistant's windows in the account settings. It uses the place-specific
// entry when [where] is set and records the change in [failed] so it can be retried.
private fun saveToPlace(
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    where: String? = place?.place, saved: () -> Unit = {},
    change: (AssistantWindows) -> AssistantWindows
) {
    // Calls made while disabled or while another save is running are dropped, not queued, and are
    // not recorded in failed.
    if (!enabled || saving.value) return
    saving.value = true
    // Any earlier failure and undo are cleared as soon as a new save starts.
    failed.value = null
    undo.value = null
    scope.launch {
        try {
            client.updateAccountSettings { obj ->
                if (where == null) AssistantWindows.change(obj, assistantKey, change = change)
                else AssistantWindows.changePlace(obj, assistantKey, where, change = change)
            }
            saved()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // The change function is kept rather than its result, so a retry reapplies it to the
            // settings as they are then.
            failed.value = where to change
        } finally { saving.value = false }
    }
}

private fun saveFolders(place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
                        failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
                        undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
                        change: (List<AssistantWindows.Folder>) -> List<AssistantWindows.Folder>) {
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) { changeFolders(change, it) }
}

// Saves a failed change again, against the place it was first meant for.
private fun retryFailed(
    where: String?, change: (AssistantWindows) -> AssistantWindows,
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String
) {
    // Passing the stored where sends the retry to the original place, even if place now points
    // elsewhere.
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey, where, change = change)
}

private fun selectNetwork(
    windows: AssistantWindows, place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    choice: AssistantWindows.Network
) {
    // Choosing the current network writes nothing.
    if (choice != windows.network) {
        // The copy is made from the windows given to the update, not from windows.
        saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) { now -> now.copy(network = choice) }
    }
}

// Turning folders on clears the list to null; turning them off stores an empty list.
private fun setFoldersEnabled(
    place: PlaceWindowsWords?, enabled: Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    failed: MutableState<Pair<String?, (AssistantWindows) -> AssistantWindows>?>,
    undo: MutableState<(() -> Unit)?>, client: HappierClient, assistantKey: String,
    on: Boolean
) {
    saveToPlace(place, enabled, scope, saving, failed, undo, client, assistantKey) {
        it.copy(folders = if (on) null else emptyList())
    }
}
