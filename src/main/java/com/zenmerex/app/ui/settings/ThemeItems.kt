/*
 * Combines own and ready theme lists, own first, and picks the active item, falling back to the
 * first ready one.
 */
package com.zenmerex.app.ui.settings

class ThemeItems(val own: List<ThemeItem>, val ready: List<ThemeItem>, val activeId: String) {
    val all: List<ThemeItem> get() = own + ready
    val active: ThemeItem get() = all.firstOrNull { it.id == activeId } ?: ready.first()
}
