package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/**
 * A 46 dp wide caption button. When [nativeHits] is given, the button's window bounds are
 * registered there under [key]. On hover the background is tinted, or turns red when [danger].
 */
@Composable
private fun CaptionButton(
    key: String,
    icon: ImageVector,
    label: String,
    danger: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    nativeHits: TitleBarHitTest?,
    onClick: () -> Unit,
) {
    // The same source feeds both hoverable and clickable. With indication null no ripple is drawn,
    // so the hover background is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val bg = when {
        hovered && danger -> Color(0xFFC42B1C)
        hovered -> tint.copy(alpha = 0.08f)
        else -> Color.Transparent
    }
    // Without a registry the button is only an ordinary Compose click target.
    val captionModifier = if (nativeHits == null) Modifier else Modifier.hitArea(key, nativeHits)
    Box(
        modifier = captionModifier
            .width(46.dp)
            .fillMaxHeight()
            .background(bg)
            .hoverable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // On the red danger hover the icon turns white. The Remove glyph is drawn at 16 dp and all
        // others at 14 dp.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(if (icon == Icons.Outlined.Remove) 16.dp else 14.dp),
            tint = if (hovered && danger) Color.White else tint,
        )
    }
}

/**
 * Registers this node's window-space bounds under [key] in [hits] and removes them
 * when the node leaves the composition.
 */
@Composable
@Suppress("ModifierFactoryReturnType")
private fun Modifier.hitArea(key: String, hits: TitleBarHitTest): Modifier {
    // Keyed on hits, so the entry is cleared when the button leaves the composition or a different
    // registry is passed in. Without this, stale bounds would stay registered under key.
    DisposableEffect(hits) {
        onDispose { hits.set(key, null) }
    }
    // This runs again after every layout change, so the stored rectangle follows resizes. The
    // bounds are in window coordinates.
    return onGloballyPositioned { hits.set(key, it.boundsInWindow()) }
}
