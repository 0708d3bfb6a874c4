package com.zenmerex.desktop

import androidx.compose.ui.geometry.Rect
import kotlin.jvm.Volatile

/** Геометрия для hit-теста безрамочного окна: высота зоны перетаскивания, ширина полосы ресайза
 *  и интерактивные зоны заголовка. */
class TitleBarHitTest {
    @Volatile var captionHeight: Float = 0f // высота зоны перетаскивания
    @Volatile var resizeBorder: Float = 6f  // полоса ресайза по краям

    // интерактивные зоны заголовка по ключу
    @Volatile var interactive: Map<String, Rect> = emptyMap()

    fun set(key: String, rect: Rect?) {
        // Assigns a new map instead of mutating, so readers always see a complete snapshot. A null
        // rect removes the key.
        interactive = if (rect == null) interactive - key else interactive + (key to rect)
    }
}
