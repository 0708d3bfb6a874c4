package com.zenmerex.app.ui.chat

import java.io.File

/** Source of an attachment that can be copied into a spool directory. */
interface AttachmentSource {
    /** Copy the content into [spool] and describe the result. */
    fun copyInto(spool: File): AttachmentDraft

    /** Release any held resources; does nothing by default. */
    fun release() {}
}
