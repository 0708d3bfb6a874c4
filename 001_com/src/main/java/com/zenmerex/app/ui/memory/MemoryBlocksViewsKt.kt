package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs an area editor action: marks the editor busy, clears the error, then shows the failure text if the action throws.
private fun areaEditorRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Both are set before launching, so the editor shows busy at once and an earlier error is gone
    // before the new attempt runs.
    busy.value = true; error.value = null
    scope.launch {
        // Only Connectome.Failed and MemoryBlocks.NameTaken show their own message; any other
        // throwable, or one of those with a null message, falls back to ErrorText.of with the
        // default text.
        try { block() } catch (e: Throwable) {
            error.value =
                (if (e is Connectome.Failed || e is MemoryBlocks.NameTaken) e.message else null)
                    ?: ErrorText.of(e, "не получилось")
        }
        // Reached after success and after a caught failure alike, so busy is always cleared.
        busy.value = false
    }
}

/**
 * Takes its arguments in the reverse order of MemoryBlocks.islandWords.
 */
private fun areaEditorIslandWords(assistantName: (String) -> String, i: MemoryBlocks.Island): String =
    MemoryBlocks.islandWords(i, assistantName)

// ---- getters and setters for the share sheet's state ----
private fun shareSheetBlocks(s: MutableState<List<MemoryBlocks.Block>>) = s.value
private fun setShareSheetBlocks(s: MutableState<List<MemoryBlocks.Block>>, v: List<MemoryBlocks.Block>) { s.value = v }
private fun shareSheetChosen(s: MutableState<String>) = s.value
private fun setShareSheetChosen(s: MutableState<String>, v: String) { s.value = v }
private fun shareSheetReaders(s: MutableState<Set<String>>) = s.value
private fun setShareSheetReaders(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
private fun shareSheetNeeds(s: MutableState<List<String>>) = s.value
private fun setShareSheetNeeds(s: MutableState<List<String>>, v: List<String>) { s.value = v }
private fun shareSheetBusy(s: MutableState<Boolean>) = s.value
private fun setShareSheetBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun shareSheetError(s: MutableState<String?>) = s.value
private fun setShareSheetError(s: MutableState<String?>, v: String?) { s.value = v }
