/*
 * Maps a list index to the content type the given function returns for the commit at that index.
 */
package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

internal class HistoryTabContentType(private val contentType: (HappierClient.Commit) -> Any?, private val items: List<HappierClient.Commit>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
