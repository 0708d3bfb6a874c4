/*
 * Saves the waiting recordings one at a time, stopping at the first failure or at the first one
 * that needs a save-as, then reports the saved locations through the dictator and clears the
 * saving flag.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.files.FileActions
import java.io.File

internal suspend fun saveKeptRecordings(waiting: List<File>, actions: List<FileActions>, all: List<File>, dictator: Dictator, picked: MutableState<Set<String>>, saving: MutableState<Boolean>) {
    val saved = mutableListOf<String>()
    for (file in waiting) {
        // Actions are matched to files by position in all, so both lists must line up index for
        // index.
        val action = actions[all.indexOf(file)]
        val result = runCatching { action.keep(file) }.onFailure { e ->
            dictator.tell("Не сохранилось: ${ErrorText.of(e)}")
        }
        if (result.isFailure) break
        val kept = result.getOrNull()
        if (kept == null) {
            action.saveAs(file)
            // Not kept: fall back to save-as and leave this recording picked.
            picked.value = (if (waiting.size == all.size) emptySet() else picked.value) + file.path
            break
        }
        saved += kept.where
    }
    if (saved.size == 1) dictator.tell("Сохранено: ${saved[0]}")
    else if (saved.size > 1) dictator.tell("Сохранено записей: ${saved.size} — ${saved[0].substringBefore(" · ")}")
    // Still reached after either break, since failures from keep are caught above.
    saving.value = false
}
