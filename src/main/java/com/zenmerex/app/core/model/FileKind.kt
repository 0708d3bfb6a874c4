/*
 * Enumerates six file kinds; their declaration order fixes each constant's ordinal.
 */
package com.zenmerex.app.core.model

/** Вид файла. */
enum class FileKind {
    Image,
    Video,
    Pdf,
    Markdown,
    Text,
    Other,
}
