/*
 * Backs AttachmentMenu with a shared Compose state that holds the extra message actions, so
 * anything reading that state sees the latest list.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

// open и prepare одинаково подменяют extras.
class ExtrasAttachmentMenu(private val extras: MutableState<List<MessageAction>>) :
    AttachmentMenu {
    override fun open(actions: List<MessageAction>) {
        extras.value = actions
    }

    override fun prepare(actions: List<MessageAction>) {
        extras.value = actions
    }
}
