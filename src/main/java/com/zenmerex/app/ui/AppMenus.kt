package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu as SkikoMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * The one dropdown menu for the app.
 *
 * When the trigger sits on glass, the menu panel is itself a glass surface and the popup's own
 * container stays transparent; otherwise the popup paints a solid fill with a shadow. Both get
 * the [glassShine] edge. The item rows are rendered through [PlainButtons] on top of the panel.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    OverLayers {
        // Whether the trigger sits on glass.
        val parentGlass = glassHere()
        // Composed only while the menu is open.
        if (expanded) CoversScene()
        // One shape is shared by the glass, the shine and the popup, so their rounded edges line
        // up.
        val panelShape = RoundedCornerShape(20.dp)
        // The same color tints the glass and fills the solid container, so both modes match.
        val fill = menuColor()
        // The fill becomes only a 60% accent of the glass, so the popup container must stay
        // transparent on glass or the color would paint twice.
        val panel = if (parentGlass) {
            Modifier
                .glassSurface(
                    shape = panelShape,
                    color = fill,
                    minOpacity = 0.60f,
                    zone = GlassZone.Menus,
                )
        } else {
            // Not on glass: the popup paints its own solid fill.
            Modifier
        }
        // The shine follows the panel modifier, so it draws over the glass fill; the caller's
        // modifier is chained last.
        SkikoMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = panel.glassShine(panelShape).then(modifier),
            offset = offset,
            // On glass the popup surface paints nothing: its fill is the `panel` modifier above.
            // Glass keeps shadow elevation 0.
            shape = panelShape,
            containerColor = if (parentGlass) Color.Transparent else fill,
            shadowElevation = if (parentGlass) 0.dp else 8.dp,
        ) {
            PlainButtons {
                // Items get the OnGlass context even when the trigger is not on glass.
                OnGlass { content() }
            }
        }
    }
}

/**
 * The menu panel fill: `card2` in the dark app theme, the card color in the light one, and the
 * Material `surfaceContainerHigh` when no app tokens are provided.
 */
@Composable
fun menuColor(): Color =
    LocalAppTokens.current?.let { t ->  if (t.dark) t.card2 else cardColor() } ?:
        MaterialTheme.colorScheme.surfaceContainerHigh
/**
 * The specular edge of the panel: a vertical white gradient, light at the top and draining to
 * nothing a quarter of the way down. Fainter in the dark app theme.
 */
@Composable
fun Modifier.glassShine(shape: Shape): Modifier = background(
    brush = Brush.verticalGradient(
        0f to Color.White.copy(alpha = if (LocalAppTokens.current?.dark == true) 0.07f else 0.55f),
        0.25f to Color.Transparent,
    ),
    shape = shape,
)
