package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Copies one picked attachment of a new note into the spool directory. */
private fun pickedAttachmentDraft(
    source: AttachmentSource,
    spool: File,
): suspend CoroutineScope.() -> AttachmentDraft = { source.copyInto(spool) }
