package com.zenmerex.app.core.contracts

/**
 * The constructor is private, so instances can only be created by code inside this class.
 */
data class BatchItemRef private constructor(
    val recipient: ChatRef,
    val message: MessageRef,
    val attachment: AttachmentId?,
)
