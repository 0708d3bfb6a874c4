/*
 * Key selector that returns null for every item it is given.
 */
package com.zenmerex.app.ui.workspace

internal object FilesTabDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
