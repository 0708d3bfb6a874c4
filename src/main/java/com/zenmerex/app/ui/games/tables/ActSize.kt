package com.zenmerex.app.ui.games.tables

/** Action-button size tiers (height, inner padding, font, icon). */
internal enum class ActSize(val h: Float, val pad: Float, val font: Float, val icon: Float) {
    Lobby(48f, 18f, 16.5f, 22f),
    Tier(54f, 18f, 18f, 22f),
    /**
     * Shorter than Lobby yet wider padded: 22f against 18f.
     */
    One(46f, 22f, 16.5f, 22f),
    Plate(36f, 14f, 14f, 18f),
}
