package com.zenmerex.app.ui.emoji

import com.zenmerex.app.core.emoji.EmojiCatalog

/**
 * A cell of the catalogue grid: either a group heading or an emoji. Each [Item] carries its [group]
 * and an optional [base] catalogue entry.
 */
internal sealed interface Cell {
    class Title(val group: String, val text: String) : Cell
    /**
     * [base] may be null, so readers must handle an item that has no catalogue entry.
     */
    class Item(val group: String, val emoji: String, val base: EmojiCatalog.Emoji?) : Cell
}
