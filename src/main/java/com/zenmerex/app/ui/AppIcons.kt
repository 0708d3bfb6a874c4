/*
 * Names the app's icons by purpose and maps each to a Material outlined vector; the AutoMirrored
 * ones flip in right-to-left layouts. It also adds composables that draw such a vector or the
 * app's bundled bitmap icon, plus two colours derived from the theme. Every icon is a getter, so
 * each access reads the Material property again rather than storing it here.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens
import org.jetbrains.skia.Image as SkiaImage

/** Иконки приложения по смыслу, а не по рисунку. */
object AppIcons {
    val Add: ImageVector get() = Icons.Outlined.Add
    /**
     * Plus and Add return the same vector, so callers can use either name.
     */
    val Plus: ImageVector get() = Icons.Outlined.Add
    val Bell: ImageVector get() = Icons.Outlined.Notifications
    val Chat: ImageVector get() = Icons.AutoMirrored.Outlined.Chat
    /**
     * The right-pointing arrow is auto-mirrored, so it points left in right-to-left layouts.
     */
    val Chevron: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    val Close: ImageVector get() = Icons.Outlined.Close
    val Folder: ImageVector get() = Icons.Outlined.Folder
    val Globe: ImageVector get() = Icons.Outlined.Language
    val Grid: ImageVector get() = Icons.Outlined.GridView
    val List: ImageVector get() = Icons.AutoMirrored.Outlined.List
    val Peers: ImageVector get() = Icons.Outlined.Groups
    val Refresh: ImageVector get() = Icons.Outlined.Refresh
    val Search: ImageVector get() = Icons.Outlined.Search
    val Stop: ImageVector get() = Icons.Outlined.Stop
    val Task: ImageVector get() = Icons.Outlined.TaskAlt
    /**
     * The outlined delete icon stands for every removal action.
     */
    val Trash: ImageVector get() = Icons.Outlined.DeleteOutline
}

/** Значки панели поиска. */
object AppGlyphs {
    val Back: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val Search: ImageVector get() = Icons.Outlined.Search
    /**
     * Less maps to the tune icon, not to a minus sign.
     */
    val Less: ImageVector get() = Icons.Outlined.Tune
    val More: ImageVector get() = Icons.Outlined.MoreHoriz
    val Settings: ImageVector get() = Icons.Outlined.Settings
    /**
     * The robot icon marks agents.
     */
    val AgentAgent: ImageVector get() = Icons.Outlined.SmartToy
}

/** Значок [glyph] стороной [size] цвета [color] (по умолчанию — цвет содержимого). */
@Composable
fun AppGlyph(
    glyph: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    color: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // The tint replaces the vector's own colours, so every glyph takes on one colour. The default
    // is the surrounding content colour.
    Icon(glyph, contentDescription, modifier.size(size), tint = color)
}

/** Значок самого приложения (`/zenmerex.png`) стороной [size]. */
@Composable
fun AppIcon(size: Dp) {
    // remember loads and decodes the file once for as long as this call stays in the composition,
    // not on every recomposition.
    val icon = remember {
        // use closes the resource stream after reading. A missing resource gives null, and then
        // nothing is drawn and no space is taken.
        AppIcons::class.java.getResourceAsStream("/zenmerex.png")?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }
    if (icon != null) Image(icon, null, Modifier.size(size))
}

/** Фон и текст информационной плашки: цвет «info» темы поверх поверхности. */
val ColorScheme.infoContainer: Color
    /**
     * The theme's info colour at 16% opacity is laid over surface to get an opaque tint. Without
     * app tokens, primary is used instead.
     */
    @Composable get() = (LocalAppTokens.current?.info ?: primary).copy(alpha = 0.16f).compositeOver(surface)

val ColorScheme.onInfoContainer: Color
    /**
     * Text on the info container keeps the ordinary onSurface colour, since the fill is only a
     * light tint of surface.
     */
    @Composable get() = onSurface
