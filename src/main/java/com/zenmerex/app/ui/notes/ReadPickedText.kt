package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlin.io.readText

/**
 * Holds a picked file and reads it as text when invoked.
 */
internal class ReadPickedText(private val picked: AttachmentDraft) {
    /**
     * Reads the whole content into one string at once, with no streaming.
     */
    suspend operator fun invoke(): String = picked.file.readText()
}
