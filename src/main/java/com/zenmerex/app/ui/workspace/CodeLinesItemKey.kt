/*
 * Turns a key function taking an index and item into an index-only one.
 */
package com.zenmerex.app.ui.workspace

class CodeLinesItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
