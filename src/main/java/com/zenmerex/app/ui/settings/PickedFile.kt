package com.zenmerex.app.ui.settings

import java.io.InputStream

/**
 * Выбранный файл: имя, размер, первые байты и способ заново открыть
 * его содержимое.
 */
class PickedFile(
    val name: String,
    val size: Long,
    /** Начальные байты файла. */
    val head: ByteArray,
    val open: () -> InputStream,
)
