/*
 * Provides the card and icon-tile building blocks for Compose screens. CardSurface draws content
 * on a Surface with a shadow that appears only in light theme, and sets LocalOnCard to true for
 * everything inside it, so raisedColor returns the page colour there instead of the card colour.
 * IconTile draws a rounded icon badge coloured in one of three ways: from explicit arguments, from
 * a soft tint of the card colour when LocalKitLook asks for soft tiles, or from a darkened solid
 * colour with a white glyph.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.contrast
import com.zenmerex.app.ui.theme.page

/**
 * Defaults to false, so outside any CardSurface or OnCard, raisedColor returns the card colour.
 */
val LocalOnCard: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun pageColor(): Color = LocalAppTokens.current?.page ?: MaterialTheme.colorScheme.background

@Composable
fun raisedColor(): Color = if (LocalOnCard.current) pageColor() else cardColor()

private val SHADOW = Color(0xFF140F28)

@Composable
fun Modifier.cardShadow(shape: Shape, elevation: Dp = 3.dp): Modifier {
    // With no tokens provided, the elvis returns the modifier unchanged, so no shadow is drawn;
    // the next line also skips it in dark theme.
    val dark = LocalAppTokens.current?.dark ?: return this
    if (dark) return this
    return shadow(elevation, shape, clip = false, ambientColor = SHADOW.copy(alpha = 0.05f), spotColor = SHADOW.copy(alpha = 0.10f))
}

@Composable
fun CardSurface(
    modifier: Modifier = Modifier,
    shape: Shape = cardShape,
    color: Color = cardColor(),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val base = modifier.cardShadow(shape = shape)
    // Content placed inside a card sees LocalOnCard as true, so raised elements nested in it use
    // the page colour.
    CompositionLocalProvider(LocalOnCard provides true) {
        if (onClick != null) {
            Surface(
                onClick = withTap(onClick),
                modifier = base,
                shape = shape,
                color = color,
                content = content,
            )
        } else {
            Surface(modifier = base, shape = shape, color = color, content = content)
        }
    }
}

const val SOLID_CONTRAST = 3f

val TileSize: Dp = 36.dp

val LocalKitLook = staticCompositionLocalOf { KitLook() }

// Darkens the colour step by step until white content on it reaches SOLID_CONTRAST.
fun solidTile(c: Color): Color {
    var v = c
    // The check runs before each darkening step, so a colour that already passes is returned
    // unchanged; the value after the 16th step is returned without being checked, even if it is
    // still below SOLID_CONTRAST.
    repeat(16) {
        if (contrast(Color.White, v) >= SOLID_CONTRAST) return v
        v = androidx.compose.ui.graphics.lerp(v, Color.Black, 0.05f)
    }
    return v
}

@Composable
fun solidTile(hue: Hue): Color = solidTile(
    if (hue == Hue.Accent) MaterialTheme.colorScheme.primary else hue.deep,
)

@Composable
fun tileFill(hue: Color): Color {
    val card = cardColor()
    val dark = LocalAppTokens.current?.dark == true
    // Dark theme mixes 24% of the hue into the card colour, and light theme mixes 15%.
    return androidx.compose.ui.graphics.lerp(card, hue, if (dark) 0.24f else 0.15f)
}

@Composable
fun tileGlyph(hue: Color): Color {
    val dark = LocalAppTokens.current?.dark == true
    return if (dark) androidx.compose.ui.graphics.lerp(hue, Color.White, 0.22f)
    else androidx.compose.ui.graphics.lerp(hue, Color.Black, 0.12f)
}

@Composable
fun IconTile(
    icon: ImageVector,
    hue: Hue = Hue.Accent,
    modifier: Modifier = Modifier,
    size: Dp = TileSize,
    fill: Color? = null,
    tint: Color? = null,
) {
    // Passing a fill turns soft mode off, so the glyph is then white unless a tint is given.
    val soft = LocalKitLook.current.softTiles && fill == null
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size / 3))
            .background(fill ?: if (soft) tileFill(hue.color()) else solidTile(hue)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.58f),
            tint = tint ?: if (soft) tileGlyph(hue.color()) else Color.White,
        )
    }
}

@Composable
fun OnCard(content: @Composable () -> Unit) {
    // Marks content as being on a card without drawing a surface or a shadow.
    CompositionLocalProvider(LocalOnCard provides true, content = content)
}
