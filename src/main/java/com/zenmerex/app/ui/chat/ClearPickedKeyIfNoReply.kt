/*
 * Resets the picked key once no reply is selected; a present reply leaves it untouched.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ReplyRef

fun clearPickedKeyIfNoReply(
    replyNow: State<ReplyRef?>,
    pickedKey: MutableState<String?>
) {
    if (replyNow.value == null) pickedKey.value = null
}
