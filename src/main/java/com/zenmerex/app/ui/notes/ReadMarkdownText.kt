package com.zenmerex.app.ui.notes

import java.io.File

/** Текст файла заметки; при ошибке чтения — пустая строка. */
internal fun readMarkdownText(file: File): String =
    runCatching { file.readText() }.getOrDefault("")
