/*
 * Animates the pager to the given page, suspending until scrolling ends.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollThemeCarousel(
    pager: PagerState,
    index: Int,
) {
    pager.animateScrollToPage(index)
}
