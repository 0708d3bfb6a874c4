/*
 * Maps a list index to the key the given function returns for the commit at that index.
 */
package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

internal class HistoryTabKey(private val key: ((HappierClient.Commit) -> String), private val items: List<HappierClient.Commit>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
