/*
 * Adapts an (index, item) key function to one taking only the index, looking up the item.
 */
package com.zenmerex.app.ui.people

private class MentionListItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
