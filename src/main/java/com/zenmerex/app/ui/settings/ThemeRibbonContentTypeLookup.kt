/*
 * Maps an index to the content type of the theme item at that index.
 */
package com.zenmerex.app.ui.settings

private class ThemeRibbonContentTypeLookup(private val contentType: (ThemeItem) -> Any?, private val items: List<ThemeItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
