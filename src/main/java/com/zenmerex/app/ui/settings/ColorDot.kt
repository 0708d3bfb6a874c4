/*
 * Draws a filled circle for colour swatches. Clipping to CircleShape before the background keeps
 * the fill round, and the border at 12% alpha of onSurface follows the same circle. size is an Int
 * turned into dp.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A round swatch of [color], [size] dp across, with a faint outline so pale colours still show. */
@Composable
internal fun ColorDot(color: Color, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(color)
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), CircleShape),
    )
}
