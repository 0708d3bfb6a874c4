package com.zenmerex.app.ui.files

/** Decode edges for media pictures. */
internal object MediaSizes {
    /** Edge for bubble images. */
    const val BUBBLE_EDGE = 1280

    /** Edge for the tray's cells. */
    const val TILE_EDGE = 480
}
