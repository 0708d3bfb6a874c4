package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.PeopleFiles

/**
 * A batch of forwarded messages.
 * [sourceMessages] are the transport references of the original messages. [file] is a document
 * forwarded on its own; a batch can instead carry its files inline as [ForwardedMessage.files].
 */
data class ForwardRef(
    val fromSessionId: String?,
    val fromTitle: String,
    val items: List<ForwardedMessage>,
    val sourceMessages: List<MessageRef> = emptyList(),
    val file: AttachmentHandle? = null,
) {
    /**
     * Stamp the transcript text that [text] returns onto the voice files carried by this batch;
     * files without a transcript are left as they are.
     */
    fun withTranscripts(text: (String) -> String?): ForwardRef = copy(items = items.map { message ->
        val known = message.files
            .filter(Forwards::speaks)
            .mapNotNull { ref -> text(ref.blob)?.let { ref.blob to it } }
            .toMap()
        // A message with no newly found transcript is returned untouched. Otherwise the new
        // entries are merged with +, so a blob that already had a transcript takes the new text:
        // {a→"old", b→"x"} + {a→"new"} gives {a→"new", b→"x"}.
        if (known.isEmpty()) message else message.copy(transcripts = message.transcripts + known)
    })

    /**
     * Remove the caption text from every message that carries files or attachments. All other
     * fields are retained.
     */
    fun withoutCaptions(): ForwardRef = copy(items = items.map { message ->
        if (message.files.isEmpty() && message.attachments.isEmpty() && message.unavailableAttachments.isEmpty()) message
        else message.copy(text = "")
    })
}
