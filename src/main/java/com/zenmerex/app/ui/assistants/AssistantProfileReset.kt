package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Devolver el estado de copiado a false tras 1,5 s.
 */
internal suspend fun resetCopied(copied: MutableState<Boolean>) {
    // Returns at once when the flag is already false, so no delay runs.
    if (copied.value) { delay(1_500); copied.value = false }
}

internal suspend fun resetCopiedId(copiedId: MutableState<Boolean>) {
    if (copiedId.value) { delay(1_500); copiedId.value = false }
}
