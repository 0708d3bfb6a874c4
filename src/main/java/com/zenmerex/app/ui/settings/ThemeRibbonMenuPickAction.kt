/*
 * Menu callback that picks its bound theme by passing its id.
 */
package com.zenmerex.app.ui.settings

private class ThemeRibbonMenuPickAction(private val onPick: (String?) -> Unit, private val item: ThemeItem) : Function0<Unit> {
    override fun invoke() {
        onPick(item.id)
    }
}
