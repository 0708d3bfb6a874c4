/*
 * Click callback that asks NowPlaying to select this item, passing only its id.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem

internal class SelectItemAction(
    private val item: PlayItem,
) : () -> Unit {
    override fun invoke() {
        val item = this@SelectItemAction.item
        NowPlaying.selectMusic(item.id)
    }
}
