package com.zenmerex.app.platform

import java.io.File

/**
 * Write through a temp file next to the target and a replacing move, so a
 * crash never leaves a half-written target. Throws on failure; the temp file
 * is deleted first.
 */
fun writeReplacing(
    file: File,
    bytes: ByteArray,
    suffix: String = ".tmp",
) {
    file.parentFile?.mkdirs()
    // The temp file sits beside the target, so the move stays in one directory; suffix .tmp turns
    // notes.json into notes.json.tmp.
    val tmp = File(file.path + suffix)
    try {
        tmp.writeBytes(bytes)
        moveReplacing(tmp, file, atomic = true)
    } catch (e: Throwable) {
        tmp.delete()
        throw e
    }
}

fun writeReplacing(
    file: File,
    text: String,
    suffix: String = ".tmp",
) = writeReplacing(file, text.encodeToByteArray(), suffix)

@JvmName("writeReplacingText")
fun File.writeReplacing(text: String, suffix: String = ".tmp") = writeReplacing(this, text, suffix)
