/*
 * Renders one inbox failure as a composable row with the current inbox screen settings; the row's
 * callbacks open the failure's session by id or hide this failure in the failure store.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxModel
import kotlinx.serialization.json.JsonObject

internal class FailureRowContent(
    private val f: InboxModel.Failure,
    private val onOpen: (String) -> Unit,
    private val failureStore: InboxFailures,
    private val settingsState: State<JsonObject?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val session = f.session
        val settings = inboxScreenSettings(settingsState)
        FailureRow(session, settings, { onOpen(f.session.id) }, { failureStore.hide(f) })
    }
}
