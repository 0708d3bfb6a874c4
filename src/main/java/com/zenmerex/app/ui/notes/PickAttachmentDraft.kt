package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource

import java.io.File

/** Выбранный источник → [AttachmentDraft], скопированный в [spool]. */
internal fun pickAttachmentDraft(
  source: AttachmentSource,
  spool: File,
): AttachmentDraft = source.copyInto(spool)
