package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State of the assistant areas sheet: the block being edited, the busy flag, the error text and the area being edited.

private fun assistantAreasBlock(blockState: MutableState<MemoryBlocks.Block>): MemoryBlocks.Block =
    blockState.value

/**
 * Writing a MutableState value makes Compose recompose whatever read it; the same holds for every
 * setter below.
 */
private fun setAssistantAreasBlock(blockState: MutableState<MemoryBlocks.Block>, block: MemoryBlocks.Block) {
    blockState.value = block
}

private fun assistantAreasBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setAssistantAreasBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

private fun assistantAreasError(errorState: MutableState<String?>): String? = errorState.value

private fun setAssistantAreasError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

private fun assistantAreasEditing(editingState: MutableState<AreaEdit?>): AreaEdit? = editingState.value

private fun setAssistantAreasEditing(editingState: MutableState<AreaEdit?>, edit: AreaEdit?) {
    editingState.value = edit
}

/**
 * Saves the assistant's open areas. A list equal to [MemoryBlocks.DEFAULT_OPEN] is sent as null;
 * on success the saved block replaces the current one and is handed to [onChanged].
 */
private fun assistantAreasSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: HappierClient,
    key: String,
    blockState: MutableState<MemoryBlocks.Block>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    open: List<String>
) {
    // Busy is raised and the old error cleared before the coroutine starts, so the sheet reflects
    // the pending save at once and never shows a stale error beside it.
    setAssistantAreasBusy(busyState, true)
    setAssistantAreasError(errorState, null)
    scope.launch {
        runCatching {
            // Compared as sets, so a reordering of DEFAULT_OPEN, or one with repeated entries, is
            // still sent as null. Both ids are read when the coroutine runs, not when the save was
            // requested.
            MemoryBlocks.setOpen(
                client,
                assistantAreasBlock(blockState).machineId,
                assistantAreasBlock(blockState).id,
                key,
                open.takeIf { it.toSet() != MemoryBlocks.DEFAULT_OPEN.toSet() }
            )
        }.onSuccess { saved ->
            setAssistantAreasBlock(blockState, saved)
            // The state already holds the saved block when onChanged sees it, so both agree.
            onChanged(saved)
        }.onFailure { e ->
            // Connectome failures carry a message meant for the user; anything else goes through ErrorText.
            setAssistantAreasError(
                errorState,
                e.message?.takeIf { e is Connectome.Failed } ?: ErrorText.of(e, "не сохранилось")
            )
        }
        // runCatching does not rethrow, so busy is lowered after success and after failure alike.
        setAssistantAreasBusy(busyState, false)
    }
}

/** Turns one area on or off and saves the resulting list. */
private fun assistantAreasSwitch(
    open: List<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: HappierClient,
    key: String,
    blockState: MutableState<MemoryBlocks.Block>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    area: String,
    yes: Boolean
) {
    // Adding keeps the list free of repeats, and removing an absent area leaves it unchanged. With
    // open ["a", "b"], switching "b" on gives ["a", "b"] and switching "a" off gives ["b"]. Even
    // an unchanged list is saved.
    assistantAreasSave(
        scope, busyState, errorState, client, key, blockState, onChanged,
        if (yes) (open + area).distinct() else open - area
    )
}

// State of the area editor.

private fun areaEditorLoaded(loadedState: MutableState<MemoryBlocks.Areas?>): MemoryBlocks.Areas? = loadedState.value

private fun setAreaEditorLoaded(loadedState: MutableState<MemoryBlocks.Areas?>, areas: MemoryBlocks.Areas?) {
    loadedState.value = areas
}

internal fun areaEditorName(nameState: MutableState<String>): String = nameState.value

private fun setAreaEditorName(nameState: MutableState<String>, name: String) {
    nameState.value = name
}

internal fun areaEditorParts(partsState: MutableState<List<MemoryBlocks.Part>>): List<MemoryBlocks.Part> =
    partsState.value

private fun setAreaEditorParts(partsState: MutableState<List<MemoryBlocks.Part>>, parts: List<MemoryBlocks.Part>) {
    partsState.value = parts
}

internal fun areaEditorId(idState: MutableState<String>): String = idState.value

internal fun setAreaEditorId(idState: MutableState<String>, id: String) {
    idState.value = id
}

internal fun areaEditorQuery(queryState: MutableState<String>): String = queryState.value

private fun setAreaEditorQuery(queryState: MutableState<String>, query: String) {
    queryState.value = query
}

private fun areaEditorPreview(previewState: MutableState<MemoryBlocks.Preview?>): MemoryBlocks.Preview? =
    previewState.value

internal fun setAreaEditorPreview(previewState: MutableState<MemoryBlocks.Preview?>, preview: MemoryBlocks.Preview?) {
    previewState.value = preview
}

private fun areaEditorPreviewOf(previewOfState: MutableState<String?>): String? = previewOfState.value

internal fun setAreaEditorPreviewOf(previewOfState: MutableState<String?>, previewOf: String?) {
    previewOfState.value = previewOf
}

private fun areaEditorPicked(pickedState: MutableState<Set<String>>): Set<String> = pickedState.value

internal fun setAreaEditorPicked(pickedState: MutableState<Set<String>>, picked: Set<String>) {
    pickedState.value = picked
}

private fun areaEditorLens(lensState: MutableState<String>): String = lensState.value

private fun setAreaEditorLens(lensState: MutableState<String>, lens: String) {
    lensState.value = lens
}

private fun areaEditorLensPicked(lensPickedState: MutableState<Set<String>>): Set<String> = lensPickedState.value

private fun setAreaEditorLensPicked(lensPickedState: MutableState<Set<String>>, lensPicked: Set<String>) {
    lensPickedState.value = lensPicked
}

private fun areaEditorError(errorState: MutableState<String?>): String? = errorState.value

internal fun setAreaEditorError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

private fun areaEditorBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setAreaEditorBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}
