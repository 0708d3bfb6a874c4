/*
 * Maps each index to a null content type; out-of-range indexes throw.
 */
package com.zenmerex.app.ui.people

private class MentionListContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
