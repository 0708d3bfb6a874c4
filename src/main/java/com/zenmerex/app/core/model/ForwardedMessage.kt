package com.zenmerex.app.core.model

import com.zenmerex.app.core.people.PeopleFiles

/** One message inside a [ForwardRef] batch. [files] are the files carried with the message,
 *  [attachments] its transport attachment references, and [unavailableAttachments] the files
 *  that could not be carried. */
data class ForwardedMessage(
    val author: String,
    val text: String,
    val mine: Boolean,
    val id: String? = null,
    val seq: Long? = null,
    val files: List<PeopleFiles.Ref> = emptyList(),
    val attachments: List<AttachmentRef> = emptyList(),
    val unavailableAttachments: List<ForwardFileIssue> = emptyList(),
    /** Blob of a carried voice file → its recovered transcript. */
    val transcripts: Map<String, String> = emptyMap(),
)
