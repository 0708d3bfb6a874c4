/*
 * Key function that returns null for every item, ignoring its value.
 */
package com.zenmerex.app.ui.people

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
