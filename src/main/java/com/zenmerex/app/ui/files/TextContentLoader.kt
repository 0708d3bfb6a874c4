/*
 * Reads a text file's preview into state, keeping at most 524288 bytes and flagging truncation.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableState

import java.io.File

import kotlin.math.min

/** 加载文本内容（预览体量上界 512KB，超限置截断标记）。 */
internal class TextContentLoader(
    private val f: File,
    private val truncated: MutableState<Boolean>,
    private val text: MutableState<String>,
) {
 fun load() {
 // Reading one byte past the limit shows whether more follows: 524289 bytes read sets truncated,
 // while exactly 524288 does not.
 val bytes = f.inputStream().use { it.readNBytesCompat(524288 + 1) }
 truncated.value = bytes.size > 524288
 text.value = bytes.decodeToString(endIndex = min(bytes.size, 524288))
}
}
