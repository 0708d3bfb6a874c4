/*
 * Sends an account settings update that changes one chat's mute override through MuteChatPolicy.
 * Any failure becomes a message in the shared error text and is not thrown.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

class ChatMuteUpdateAction(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val muted: Boolean,
    private val errorText: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            client.updateAccountSettings(MuteChatPolicy(session, muted))
        } catch (t: Throwable) {
            // Only the failure path writes errorText, so a success leaves any earlier message in
            // place.
            errorText.value = ErrorText.of(t, "Не получилось")
        }
    }
}
