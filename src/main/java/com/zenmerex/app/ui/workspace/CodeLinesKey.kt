/*
 * Index-to-key function that looks up the indexed line, then returns null.
 */
package com.zenmerex.app.ui.workspace

internal class CodeLinesKey(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
