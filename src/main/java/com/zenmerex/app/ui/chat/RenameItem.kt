/*
 * Renames an item to the text currently held in a Compose state, trimmed of leading and trailing
 * whitespace.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

suspend fun HappierClient.renameItem(id: String, nameDelegate: MutableState<String>) {
    rename(id, nameDelegate.value.trim())
}
