/*
 * Sets the mention row state to 0, overwriting any earlier value.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

internal fun resetMentionRow(mentionRowState: MutableState<Int>) {
    mentionRowState.value = 0
}
