/*
 * Renames a session to the current text held in the Compose state, trimmed of whitespace at both
 * ends.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

private suspend fun renameSession(client: HappierClient, id: String, nameState: MutableState<String>) { client.rename(id, nameState.value.trim()) }
