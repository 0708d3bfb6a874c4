/*
 * Supplies Russian labels for the copy, cut, paste and select-all items of the Compose text
 * context menu.
 */
package com.zenmerex.desktop

import androidx.compose.ui.platform.PlatformLocalization

/**
 * Надписи контекстного меню текста по-русски.
 */
object RussianLocalization : PlatformLocalization {
    override val copy: String = "Копировать"
    override val cut: String = "Вырезать"
    override val paste: String = "Вставить"
    override val selectAll: String = "Выделить всё"
}
