/*
 * Clears a true copiedId flag after 1500 ms; a false flag returns at once.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetCopiedIdAfterDelay(copiedId: MutableState<Boolean>) {
    if (copiedId.value) { delay(1500); copiedId.value = false }
}
