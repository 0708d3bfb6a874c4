package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyListState
import com.zenmerex.app.ui.AppText
import kotlin.ranges.coerceIn

/** "page / total" indicator; shows nothing for fewer than two pages. */
@Composable
fun PageCounter(page: Int, pages: Int, modifier: Modifier = Modifier) {
    if (pages < 2) return

    Surface(
        modifier = modifier.padding(bottom = 16.dp),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = .78f),
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        AppText(
            text = "${page.coerceIn(1, pages)} / $pages",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** 1-based page number; moves to the next page once the first visible item is scrolled more than halfway out. */
fun LazyListState.pageInView(): Int {
    // Before the first layout no items are visible, so the index alone decides.
    val visible = layoutInfo.visibleItemsInfo.firstOrNull() ?: return firstVisibleItemIndex + 1
    // Offset goes negative as the item scrolls up, e.g. size 800 at offset -401 gives index + 2.
    return if (-visible.offset > visible.size / 2) visible.index + 2 else visible.index + 1
}
