package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * The assistant's inline images. [webAtOnce] renders a whole image set at
 * once; [page], when set, gives the corner rounding and caption for a page
 * image. [find] resolves an image reference to an [InlinePicture].
 */
class InlineImages(
    val webAtOnce: Boolean,
    val page: PageLook? = null,
    val find: (String) -> InlinePicture,
) {
    /**
     * Both fields apply together to page images. Without a PageLook, no corner or caption is
     * given.
     */
    class PageLook(val corner: Dp, val caption: @Composable (String) -> Unit)
}
