/*
 * Gives each Connectome kind its on-screen look and draws it as a badge. The icon property and
 * recordIcon pick glyphs. color() picks a fill from the series palette, using a dark flag taken
 * from the app tokens or the system. EngramBadge combines glyph and fill into a round disc. The
 * colour lookups read composition locals and the theme, so they can only run during composition.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.SeriesColors
import com.zenmerex.app.ui.theme.inkOn

/**
 * What a node looks like: its glyph and its colour. The colour comes off the
 * series palette; kinds without a slot fall back to onSurfaceVariant.
 */
val Connectome.Kind.icon: ImageVector
    get() = when (this) {
        // The when has no else branch, so adding a new Kind stops compilation until it is given a
        // glyph here.
        Connectome.Kind.Person -> Icons.Outlined.Person
        Connectome.Kind.Assistant -> Icons.Outlined.AutoAwesome
        Connectome.Kind.Project -> Icons.Outlined.Lightbulb
        Connectome.Kind.Machine -> Icons.Outlined.Computer
        Connectome.Kind.Device -> Icons.Outlined.Smartphone
        Connectome.Kind.Org -> Icons.Outlined.Business
        Connectome.Kind.Place -> Icons.Outlined.Place
        Connectome.Kind.Topic -> Icons.Outlined.Tag
        Connectome.Kind.Repo -> Icons.Outlined.Code
        Connectome.Kind.Service -> Icons.Outlined.Cloud
    }

/**
 * Episodes get the conversation glyph and other records the notes glyph, which is auto-mirrored
 * for right-to-left layouts.
 */
fun recordIcon(episode: Boolean): ImageVector =
    if (episode) Icons.Outlined.Forum else Icons.AutoMirrored.Outlined.Notes

/**
 * The app tokens' dark flag wins when tokens are provided, and the system setting is used only
 * when none are present.
 */
@Composable
private fun darkHere(): Boolean = LocalAppTokens.current?.dark ?: isSystemInDarkTheme()

/**
 * The palette lookup receives the dark flag, so the same slot can resolve to different colours in
 * light and dark themes.
 */
@Composable
fun Connectome.Kind.color(): Color = slot?.let { SeriesColors.of(it, darkHere()) }
    ?: MaterialTheme.colorScheme.onSurfaceVariant

/** A node drawn as a kind badge — the colour disc with its glyph on it. */
@Composable
fun EngramBadge(
    kind: Connectome.Kind,
    size: Dp,
    focused: Boolean = false,
) {
    // The kind's colour is computed once because it serves both as the disc fill and as the input
    // for the glyph tint.
    val color = kind.color()
    // The background and border come after the clip, so both are cut to the circle and the focus
    // ring is drawn on top of the fill.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(color)
            .then(
                if (focused) Modifier.border(
                    BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface),
                    CircleShape,
                ) else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 55% of the badge, so a 40.dp badge holds a 22.dp icon.
        Icon(
            imageVector = kind.icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.55f),
            tint = inkOn(color),
        )
    }
}
