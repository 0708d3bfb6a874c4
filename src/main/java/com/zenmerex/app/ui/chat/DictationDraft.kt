package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import java.io.File

/** the one box a finished take lands in, whichever screen asked for it. */
interface DictationDraft {
    /**
     * the field's current text together with its selection, since a TextFieldValue carries both.
     */
    val value: TextFieldValue
    /**
     * takes a whole value, so the caller sets the selection along with the text.
     */
    fun put(v: TextFieldValue)

    /** Key identifying where this draft is kept. */
    val key: String

    /** What gets stored for [text]; the text itself by default. */
    fun stored(text: String): String = text

    /** Hook for setting a value aside; does nothing by default. */
    fun aside(v: TextFieldValue) {}

    /** Hook called with transcribed text; does nothing by default. */
    fun heard(text: String) {}

    /** the field-ending action becomes this draft's send. */
    fun send()

    /**
     * has no default body, so each draft decides what to do with message.
     */
    fun say(message: String)

    /** True when this draft sends files rather than text alone. */
    val sendsFiles: Boolean get() = false

    /** Send these as one message. */
    fun sendFiles(files: List<File>) {}
}
