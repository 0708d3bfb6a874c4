package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.ui.chat.InlineImages

/**
 * The message's pictures: the [InlineImages] of the body, and the [AttachmentHandle]s its text refers to.
 */
class MessagePictures(
    val images: InlineImages,
    val inText: Set<AttachmentHandle>,
)
