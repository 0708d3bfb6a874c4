/*
 * Clears the picked key when no reply is currently set.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.CoroutineScope

class ChatReplyClear(
    private val replyNow: State<ReplyRef?>,
    private val pickedKey: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // When a reply is set, pickedKey keeps its value, so a key is dropped only after its reply
        // is gone.
        if (replyNow.value == null) {
            pickedKey.value = null
        }
    }
}
