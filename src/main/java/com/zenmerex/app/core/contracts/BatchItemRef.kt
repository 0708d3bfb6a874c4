package com.zenmerex.app.core.contracts

/**
 * The key of one item in a [BatchActionOutcome]: its recipient, message and attachment, if any.
 */
data class BatchItemRef(
    val recipient: ChatRef,
    val message: MessageRef,
    val attachment: AttachmentId?,
)
