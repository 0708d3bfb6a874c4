/*
 * Copies each picked source into spool and returns a draft for each copy that succeeded, with
 * asFile set on it.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource

import java.io.File

/** Скопировать выбранное в spool → черновики вложений; сбойные пропускаются с уведомлением. */
internal fun pickAttachments(
    spool: File,
    sources: List<AttachmentSource>,
    asFile: Boolean,
    ui: PeopleChatUi,
): List<AttachmentDraft> {
    // Creates spool before any copy is written into it.
    spool.mkdirs()
    // A failed copy is left out of the result and overwrites ui.notice, so only the last failure's
    // message is kept.
    return sources.mapNotNull { src ->
        runCatching { src.copyInto(spool).copy(asFile = asFile) }
            .onFailure { ui.notice = "Не удалось прочитать файл: ${it.message}" }
            .getOrNull()
    }
}
