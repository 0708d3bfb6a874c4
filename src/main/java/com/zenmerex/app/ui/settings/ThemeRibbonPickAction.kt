/*
 * Click callback that reports its bound theme's id to onPick.
 */
package com.zenmerex.app.ui.settings

private class ThemeRibbonPickAction(private val onPick: (String?) -> Unit, private val item: ThemeItem) : Function0<Unit> {
    override fun invoke() {
        onPick(item.id)
    }
}
