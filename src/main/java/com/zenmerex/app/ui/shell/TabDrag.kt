package com.zenmerex.app.ui.shell

/** Процесс-глобальный слот перетаскивания вкладки между окнами.
 *  Окно-источник кладёт вкладку сюда через [start]; окно-приёмник находит её по токену
 *  в [find] и забирает в [Dragged.take]. Если вкладку взяло то же окно, из которого её
 *  тащили, вкладка из источника не удаляется. */
object TabDrag {
    class Dragged(
        val token: String,
        val window: Any,
        val tab: ChatTab,
        /** Удаление вкладки из окна-источника. */
        private val release: () -> Unit,
    ) {
        /** true, если какое-то окно взяло вкладку. */
        @Volatile var taken: Boolean = false
            private set

        fun take(by: Any): ChatTab {
            taken = true
            // A tab dropped back onto its source window is not released, so it stays there.
            if (by !== window) release()
            return tab
        }
    }

    @Volatile var current: Dragged? = null

    private var counter = 0

    fun start(window: Any, tab: ChatTab, release: () -> Unit): Dragged {
        counter++
        return Dragged("t$counter-${System.nanoTime()}", window, tab, release).also { current = it }
    }

    /**
     * Only the latest drag is findable; a token from an earlier start yields null.
     */
    fun find(token: String): Dragged? = current?.takeIf { it.token == token }
}
