package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.AppText

// Content of one visible PhotoGrid cell: the photo with its tap handlers, and on the last
// visible cell a dimmed overlay with the number of photos that are not shown.
@Composable
private fun PhotoGridCell(p: BubblePhotos, i: Int, shown: Int) {
    // The keyed remember keeps both click lambdas stable across recompositions until p or i
    // changes.
    Box(
        modifier = Modifier.fillMaxSize().attachmentClicks(
            remember(p, i) { { p.onOpen(i) } },
            actions = remember(p, i) { { p.actions(i) } },
        ),
    ) {
        p.draw(i, Modifier.fillMaxSize())
        // Only the last visible cell gets the overlay, and only when some photos are hidden. For
        // example, count 7 and shown 4 put "+3" on cell 3.
        if (i == shown - 1 && p.count > shown) {
            // Box stacks its children in order, so this overlay is drawn over the photo.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    "+" + (p.count - shown),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}
