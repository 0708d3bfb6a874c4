package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Horizontal row of controls. Without [scroll] every item can take an equal share of the width
 * through the modifier factory handed to [content]; with [scroll] the row scrolls instead.
 */
@Composable
private fun LookRow(
    gap: Dp = 10.dp,
    scroll: Boolean = false,
    content: @Composable RowScope.(() -> Modifier) -> Unit,
) = if (scroll) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // widthIn(min = maxWidth) keeps the scrolling row at least as wide as the box when its
        // items are narrower.
        Row(
            Modifier
                .widthIn(min = maxWidth)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp)
                .padding(top = 3.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Weight cannot share out width in a row measured with unbounded width by
            // horizontalScroll, so items keep their own size here.
            content { Modifier }
        }
    }
} else {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .padding(top = 3.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // remember(this) hands content the same factory across recompositions while the RowScope
        // is unchanged.
        content(remember(this) { { Modifier.weight(1f) } })
    }
}

/** Rounded room backdrop for a table preview; content is centred on top of it. */
@Composable
fun LookRoom(
    style: TableStyle,
    dark: Boolean,
    felt: Felt?,
    modifier: Modifier,
    round: Dp,
    top: Dp = 10.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Shadow comes before clip so it is drawn outside the rounded edge. drawBehind comes after
    // clip so the room stays inside the corners. With round of zero there is no shadow.
    Box(
        modifier
            .then(if (round > 0.dp) Modifier.shadow(4.dp, RoundedCornerShape(round)) else Modifier)
            .clip(RoundedCornerShape(round))
            .drawBehind { drawRoom(style, dark, felt, top) },
        contentAlignment = Alignment.Center,
        content = content,
    )
}
