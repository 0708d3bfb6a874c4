package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.premium.Premium

/** One consistent gold for the premium mark — the medal, the badge pill and the tile all
 *  wear the same metal. */
val PremiumGold = Brush.linearGradient(listOf(Color(0xFFF7D774), Color(0xFFE0A33A)))

/** The ink colour that sits on the gold. A constant dark brown so it survives theme
 *  changes like a medallion would. */
val PremiumInk = Color(0xFF3A2600)
/**
 * The darker brown for glyphs drawn on the gold, shared by the tile and the medal.
 */
private val PremiumGlyph = Color(0xFF5A3A00)
/** The light word colour for a pill drawn in dark ink on top of a gold surface. */
val PremiumOnInk = Color(0xFFFFE7A6)

/** The fill behind a badge by its colour key. An unknown or absent colour keeps the gold. */
val BADGE_FILLS = mapOf(
    "red" to Color(0xFFC0392B),
    "blue" to Color(0xFF2B6CB0),
    "green" to Color(0xFF2F7D4F),
    "violet" to Color(0xFF6B46C1),
    "grey" to Color(0xFF5F6368),
)

/** A badge mark as a pill in the badge's own colour (or the gold when it has none).
 *  Renders NOTHING when the record carries no known badge. */
@Composable
fun PremiumBadge(badge: String?, modifier: Modifier = Modifier, onGold: Boolean = false) {
    val known by Premium.labels.collectAsState()
    // Returns before drawing anything when badgeLabel gives null for this badge against the known
    // labels. Reading the labels as state recomposes the badge when that set changes.
    val label = Premium.badgeLabel(badge, known) ?: return
    BadgePill(label, Premium.colorOf(badge), modifier, onGold)
}

/**
 * A badge label as a pill — tinted with its colour with a white word, a dark-ink pill when it
 * sits on gold, otherwise the gold with dark ink.
 */
@Composable
fun BadgePill(
    label: String, color: String, modifier: Modifier = Modifier,
    onGold: Boolean = false,
) {
    val shape = RoundedCornerShape(8.dp)
    // An unknown key, including the gold fallback, gives null here and takes the gold branches.
    val fill = BADGE_FILLS[color]
    // A known colour wins over onGold, so a coloured badge keeps its own fill even on a gold
    // surface. onGold only changes the fallback for unknown or absent colours.
    val (back, ink) = when {
        fill != null -> Modifier.background(fill) to Color.White
        // Dark ink at 0.88 alpha, so a gold pill does not vanish on a gold background.
        onGold -> Modifier.background(PremiumInk.copy(alpha = 0.88f)) to PremiumOnInk
        else -> Modifier.background(PremiumGold) to PremiumInk
    }
    val pillStyle = MaterialTheme.typography.labelSmall
        .copy(fontSize = 11.5.sp, lineHeight = 15.sp)
    AppText(
        label, modifier = modifier.clip(shape).then(back).padding(
            horizontal = 8.dp, vertical = 2.dp),
        color = ink, fontWeight = FontWeight.Bold, style = pillStyle,
        // The pill shows ONE line.
        maxLines = 1, softWrap = false)
}

/**
 * A badge as a ROUNDED SQUARE TILE filled with its colour (or gold when it has none) with the
 * tag glyph centred. The radius scales with the tile so any size looks the same.
 */
@Composable
fun BadgeTile(color: String, size: Dp = TileSize) {
    val fill = BADGE_FILLS[color]
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.28f))
            .then(if (fill != null) Modifier.background(fill) else Modifier.background(PremiumGold)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Sell, null,
            modifier = Modifier.size(size * 0.55f),
            tint = if (fill != null) Color.White else PremiumGlyph,
        )
    }
}

/**
 * A gold rounded square with the premium glyph. A 36.dp medal has about 11.9.dp corners and a
 * 21.6.dp glyph.
 */
@Composable
fun PremiumMedal(size: Dp = 36.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(size)
            .clip(RoundedCornerShape(size * 0.33f))
            .background(PremiumGold),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.WorkspacePremium, null,
            modifier = Modifier.size(size * 0.6f), tint = PremiumGlyph)
    }
}

/**
 * A quiet factual label. Deliberately NOT a coloured pill: just a small icon and muted text
 * on the raised surface. [large] grows the whole mark (chip, glyph, text) and draws it on the
 * page colour instead.
 */
@Composable
fun QuietTag(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = Icons.Outlined.Schedule,
    tint: Color? = null,
    large: Boolean = false,
) {
    // Without a tint, small tags use the muted variant colour.
    val accent = tint ?: MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(if (large) 14.dp else 9.dp))
            .background(if (large) pageColor() else raisedColor())
            .padding(horizontal = if (large) 12.dp else 9.dp, vertical = if (large) 5.dp else 3.dp),
        horizontalArrangement = Arrangement.spacedBy(if (large) 6.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // Untinted large tags use the full ink; tinted ones keep their colour.
            Icon(
                icon, contentDescription = null,
                modifier = Modifier.size(if (large) 17.dp else 13.dp),
                tint = if (large && tint == null) MaterialTheme.colorScheme.onSurface else accent,
            )
        }
        AppText(
            text, color = if (large && tint == null) MaterialTheme.colorScheme.onSurface else accent,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, softWrap = false,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = if (large) 14.sp else 12.sp)
        )
    }
}
