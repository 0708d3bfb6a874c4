package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens

/** A row of rounded bars, one per entry of [heights] (in dp), drawn in [color]. */
@Composable
private fun LevelBars(heights: List<Int>, color: Color) {
    // Bottom alignment makes the bars grow upward from a common baseline.
    Row(
        modifier = Modifier.height(13.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar is capped by the row's fixed 13dp height, so entries above 13 draw at 13dp. An
        // empty list leaves an empty 13dp row.
        heights.forEach { h ->
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = (h).dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(color),
            )
        }
    }
}

/**
 * Side length of a [UnitButton]; its icon is drawn at 56% of this size.
 */
val LocalUnitButton: ProvidableCompositionLocal<Dp> = compositionLocalOf { 56.dp }

@Composable
fun UnitButton(
    icon: ImageVector,
    description: String,
    kind: UnitButtonKind = UnitButtonKind.Plain,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val unit = LocalUnitButton.current
    val colors = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current
    // Off swaps onSurface and surface, inverting Plain's colours onto a filled circle.
    val (bg, fg) = when (kind) {
        UnitButtonKind.Plain -> Color.Transparent to colors.onSurface
        UnitButtonKind.Lit -> colors.primary to colors.onPrimary
        UnitButtonKind.Off -> colors.onSurface to colors.surface
        // LocalAppTokens may provide null, so the danger colour falls back to the theme's error
        // colour. The icon stays white either way.
        UnitButtonKind.End -> (tokens?.danger ?: colors.error) to Color.White
    }
    Box(
        modifier = Modifier
            .size(unit)
            .clip(CircleShape)
            .background(bg)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { role = Role.Button; contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The description is left off the icon because the enclosing Box already exposes it, so it
        // is not announced twice. At the default 56dp the icon is 56 * 0.56 = 31.36dp. When
        // disabled, it is tinted at 38% alpha.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (enabled) fg else fg.copy(alpha = 0.38f),
            modifier = Modifier.size(unit * 0.56f),
        )
    }
}
