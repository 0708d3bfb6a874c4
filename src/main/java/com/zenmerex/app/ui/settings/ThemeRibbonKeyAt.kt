package com.zenmerex.app.ui.settings

// Тема: ключ плитки по индексу — [key] от элемента списка.
private class ThemeRibbonKeyAt(
    private val key: (ThemeItem) -> Any,
    private val items: List<ThemeItem>,
) : (Int) -> Any {
    /**
     * Index must lie within items, else List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
