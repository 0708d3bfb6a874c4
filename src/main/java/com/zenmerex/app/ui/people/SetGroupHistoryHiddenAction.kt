/*
 * Sends the history-hidden option for a group to the client and stores the result in
 * historyHidden.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

class SetGroupHistoryHiddenAction internal constructor(
    private val client: HappierClient,
    private val sessionId: String,
    private val option: Boolean,
    private val historyHidden: MutableState<Boolean>
) {
    suspend fun run() {
        val hidden = client.setGroupHistoryHidden(
            sessionId,
            option
        )
        // Uses the client's returned value, not option.
        historyHidden.value = hidden
    }
}
