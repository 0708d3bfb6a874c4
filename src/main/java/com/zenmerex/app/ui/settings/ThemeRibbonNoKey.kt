package com.zenmerex.app.ui.settings

// Тема: тип контента по умолчанию — всегда null.
private object ThemeRibbonNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, whatever type is passed.
     */
    override fun invoke(type: Any?) = null
}
