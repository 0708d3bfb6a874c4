/*
 * Turns a file on disk into an attachment draft. It checks that the path is a regular file within
 * the byte limit, then copies it into the spool under the path and name returned by spoolFile. The
 * size is taken from the copy.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.spoolFile
import java.io.File
import java.util.UUID

/** Вложение из файла на диске: копируется в спул при [copyInto]. */
class FileSource(private val file: File) : AttachmentSource {
    override fun copyInto(spool: File): AttachmentDraft {
        check(file.isFile) { "${file.name} — не файл" }
        // A file over the limit fails here with an IllegalStateException carrying the
        // PeopleFiles.overLimit() text.
        check(file.length() <= 2_097_152_000L) { PeopleFiles.overLimit() }
        val (stored, name) = spoolFile(spool, file.name)
        file.copyTo(stored, overwrite = true)
        return AttachmentDraft(
            id = UUID.randomUUID().toString(),
            file = stored,
            name = name,
            mimeType = MediaRefs.mime(file.name),
            sizeBytes = stored.length(),
        )
    }
}
