/*
 * Maps an index to its theme item's key; out-of-range indices throw.
 */
package com.zenmerex.app.ui.settings

private class ThemeRibbonKeyLookup(private val key: (ThemeItem) -> Any?, private val items: List<ThemeItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
