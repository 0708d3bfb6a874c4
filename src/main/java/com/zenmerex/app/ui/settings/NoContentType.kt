package com.zenmerex.app.ui.settings

/** Тип содержимого элемента списка по умолчанию: всегда null. */
internal object NoContentType : (Any?) -> Any? {
    /**
     * Same null for every item, so all items count as one type.
     */
    override fun invoke(item: Any?) = null
}
