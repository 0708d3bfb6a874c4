package com.zenmerex.app.ui.settings

// Тема: тип контента плитки по индексу — [contentType] от элемента списка.
private class ThemeRibbonContentTypeAt(
    private val contentType: (ThemeItem) -> Any?,
    private val items: List<ThemeItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; null from contentType passes through unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
