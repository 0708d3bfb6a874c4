package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Renders swatches in rows of six; an empty list draws no rows. A null now selects nothing, and
 * duplicate values all show as selected.
 */
@Composable
private fun ColorGrid(
    colors: List<Long>,
    now: Long?,
    onPick: (Long) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 6 swatches per row. Each cell is weighted 1f so every swatch gets a
        // fixed slot; aspectRatio(1f) keeps them round.
        colors.chunked(6).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { c ->
                    val on = now != null && c == now
                    // The same text serves as the click label and the content description.
                    val hex = hex(Color(c))
                    // The padding comes last in the chain, so a selected swatch's inner circle is
                    // inset 5dp inside the 2.5dp ring, leaving a visible gap between them.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .then(
                                if (on) Modifier.border(2.5.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier,
                            )
                            .clickable(onClickLabel = hex) { onPick(c) }
                            .semantics(mergeDescendants = false) {
                                contentDescription = hex
                                // Exposes the selection ring to accessibility services, which
                                // cannot perceive the border.
                                selected = on
                            }
                            .padding(if (on) 5.dp else 0.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The faint onSurface outline keeps swatches close to the surface colour
                        // distinguishable.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(CircleShape)
                                .background(Color(c))
                                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), CircleShape),
                        )
                    }
                }
            }
        }
    }
}
