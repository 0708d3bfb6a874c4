/*
 * Key function that gives every theme item a null key.
 */
package com.zenmerex.app.ui.settings

private object ThemeRibbonNullKey : Function1<ThemeItem, Nothing?> {
    override fun invoke(it: ThemeItem): Nothing? = null
}
