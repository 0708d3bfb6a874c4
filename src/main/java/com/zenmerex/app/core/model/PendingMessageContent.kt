package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.People

/** Builds the [MessageContent] for a chat item or a people message. Null when
 *  `isGone` reports the item as gone, or when the item kind has no content. */
object PendingMessageContent {

    /**
     * A User item keeps its localId in both the gone check and the ref. An AgentText item uses
     * rowId when present, else key, and passes no localId.
     */
    fun agent(
        snapshot: SessionMessageContents?,
        chat: ChatRef,
        item: ChatItem,
        isGone: (key: String, localId: String?) -> Boolean,
    ): MessageContent? {
        val ref: MessageRef
        val fallback: String
        when (item) {
            is ChatItem.User -> {
                if (isGone(item.key, item.localId)) return null
                ref = MessageRef.message(chat, item.key, item.localId)
                fallback = item.text
            }
            is ChatItem.AgentText -> {
                if (isGone(item.rowId ?: item.key, null)) return null
                ref = MessageRef.block(chat, item.rowId ?: item.key, item.blockIndex)
                fallback = item.text
            }
            else -> return null
        }
        // Snapshot content is looked up by item.key and wins. The "pending" fallback from the
        // item's own text is built only when there is no snapshot or no shown entry.
        return snapshot?.shown(item.key)
            ?: MessageContent(ref, "pending", fallback, null, emptyList())
    }

    /** @see agent */
    fun people(
        snapshot: SessionMessageContents,
        message: People.Message,
        isGone: (key: String, localId: String?) -> Boolean,
    ): MessageContent? {
        if (isGone(message.id, message.localId)) return null
        return snapshot.shown(message.id) ?: MessageContent(
            MessageRef.message(snapshot.chat, message.id, message.localId),
            "pending",
            message.caption,
            null,
            emptyList(),
        )
    }

    /** Reply excerpt of [text]; when that is blank, the file names (at most 300 chars). */
    fun excerpt(text: String, files: List<String>): String =
        Replies.excerpt(text).ifBlank {
            // Each file becomes "📎 name" on its own line. The cut to 300 chars applies to the
            // joined text, so the last name may be truncated. No files gives an empty string.
            files.joinToString("\n") { "📎 $it" }.take(300)
        }

}
