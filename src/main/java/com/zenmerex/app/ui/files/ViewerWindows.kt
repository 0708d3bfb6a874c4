package com.zenmerex.app.ui.files

import java.awt.Rectangle

/** Общее для окон просмотра состояние: закрытие, последние границы окна и признак развёрнутости. */
object ViewerWindows {
    /**
     * Shared by all viewer windows because this is a single object. Null until a close action is
     * set.
     */
    var close: (() -> Unit)? = null

    /** Последняя позиция и размер окна; `null`, пока они не запомнены. */
    var bounds: Rectangle? = null
    var maximized: Boolean = false
}
