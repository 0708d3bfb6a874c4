package com.zenmerex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

// Recomputes the derived tokens from their base colours. A token listed in
// `own` is set by the theme itself and is kept as it is.
fun AppTokens.derived(own: Set<TokenKey> = emptySet()): AppTokens {
    // Only tokens not in `own` are recomputed. For example, a dark-theme accentSoft is the accent
    // at 28% over bg, so pure red over black gives about (0.28, 0, 0).
    return copy(
        bubbleText = if (TokenKey.BubbleText !in own) text else bubbleText,
        codeText = if (TokenKey.CodeText !in own) text else codeText,
        link = if (TokenKey.Link !in own) accent else link,
        accentSoft = if (TokenKey.AccentSoft !in own) accent.copy(alpha = if (dark) 0.28f else 0.18f)
            .compositeOver(bg) else accentSoft,
        tonal = if (TokenKey.Tonal !in own) accent.copy(alpha = if (dark) 0.26f else 0.16f)
            .compositeOver(card1) else tonal,
        agentBubble = if (TokenKey.AgentBubble !in own) (if (dark) card2 else lowest) else agentBubble,
        agentBubbleText = if (TokenKey.AgentBubbleText !in own) text else agentBubbleText,
    )
}

// Minimum luminance drop from the grouping card to the page behind it.
private const val PAGE_STEP = 0.1f

/**
 * A static local, so swapping the tokens recomposes everything below the provider. Null means no
 * tokens are provided, and the composable inkOn falls back to black or white.
 */
val LocalAppTokens = staticCompositionLocalOf<AppTokens?> { null }

// Surface of grouped cards: card1 in dark themes; in light ones whichever of
// bg and lowest is brighter.
val AppTokens.groupCard: Color
    get() = when {
        dark -> card1
        // On equal luminance, lowest is used.
        bg.luminance() > lowest.luminance() -> bg
        else -> lowest
    }

// Page behind the grouped cards: lowest in dark themes. In light ones, the
// first of low, card1 and card2 that sits at least PAGE_STEP below the group
// card in luminance, otherwise card3.
val AppTokens.page: Color
    get() {
        // Example: if the group card's luminance is 0.90, low at 0.85 fails the step (0.05), and
        // card1 at 0.78 passes (0.12) and is used. card3 is the fallback even when it misses the
        // step too.
        if (dark) return lowest
        val card = groupCard.luminance()
        return listOf(low, card1, card2)
            .firstOrNull { card - it.luminance() >= PAGE_STEP } ?: card3
    }

/**
 * Both `when`s are exhaustive over TokenKey, so a new key will not compile until it is mapped here
 * and in `with`. Panel reads `low`.
 */
fun AppTokens.get(key: TokenKey): Color = when (key) {
    TokenKey.Bg -> bg
    TokenKey.Panel -> low
    TokenKey.Card1 -> card1
    TokenKey.Card2 -> card2
    TokenKey.Card3 -> card3
    TokenKey.Field -> field
    TokenKey.Bubble -> bubble
    TokenKey.BubbleText -> bubbleText
    TokenKey.Code -> code
    TokenKey.CodeText -> codeText
    TokenKey.Link -> link
    TokenKey.AgentBubble -> agentBubble
    TokenKey.AgentBubbleText -> agentBubbleText
    TokenKey.Border -> border
    TokenKey.Rail -> rail
    TokenKey.Text -> text
    TokenKey.Text75 -> text75
    TokenKey.Text50 -> text50
    TokenKey.Text30 -> text30
    TokenKey.Accent -> accent
    TokenKey.OnAccent -> onAccent
    TokenKey.AccentSoft -> accentSoft
    TokenKey.Tonal -> tonal
    TokenKey.Success -> success
    TokenKey.Warning -> warning
    TokenKey.Danger -> danger
    TokenKey.Info -> info
}

fun AppTokens.with(key: TokenKey, c: Color): AppTokens = when (key) {
    TokenKey.Bg -> copy(bg = c)
    TokenKey.Panel -> copy(low = c)
    // Setting Card1 also overwrites low, so Panel's value is lost unless Panel is applied after
    // Card1.
    TokenKey.Card1 -> copy(card1 = c, low = c)
    TokenKey.Card2 -> copy(card2 = c)
    TokenKey.Card3 -> copy(card3 = c)
    TokenKey.Field -> copy(field = c)
    TokenKey.Bubble -> copy(bubble = c)
    TokenKey.BubbleText -> copy(bubbleText = c)
    TokenKey.Code -> copy(code = c)
    TokenKey.CodeText -> copy(codeText = c)
    TokenKey.Link -> copy(link = c)
    TokenKey.AgentBubble -> copy(agentBubble = c)
    TokenKey.AgentBubbleText -> copy(agentBubbleText = c)
    TokenKey.Border -> copy(border = c)
    TokenKey.Rail -> copy(rail = c)
    TokenKey.Text -> copy(text = c)
    TokenKey.Text75 -> copy(text75 = c)
    TokenKey.Text50 -> copy(text50 = c)
    TokenKey.Text30 -> copy(text30 = c)
    // Accent also resets accentHover, which has no key of its own and is used as inversePrimary.
    TokenKey.Accent -> copy(accent = c, accentHover = c)
    TokenKey.OnAccent -> copy(onAccent = c)
    TokenKey.AccentSoft -> copy(accentSoft = c)
    TokenKey.Tonal -> copy(tonal = c)
    TokenKey.Success -> copy(success = c)
    TokenKey.Warning -> copy(warning = c)
    TokenKey.Danger -> copy(danger = c)
    TokenKey.Info -> copy(info = c)
}

// Blends `accent` into the ARGB colour `base` by the fraction `f`.
internal fun tint(base: Long, accent: Color, f: Float): Color {
    return lerp(Color(base), accent, f)
}

// The colour as an unsigned 32-bit ARGB value.
fun Color.argb(): Long = (toArgb().toLong()) and 0xFFFFFFFFL
@JvmName("argbOf")
fun argb(c: Color): Long = c.argb()

// Maps the tokens onto a Material 3 colour scheme; slots not set here keep
// Material's defaults.
fun AppTokens.toColorScheme(): ColorScheme {
    val legacy = accentSoft
    val freshTonal = tonal
    // Secondary is text75 pulled 30% toward the accent.
    val muted = lerp(text75, accent, 0.3f)
    // onSecondary is whichever of text and bg reads better on the muted secondary.
    val on    = inkOn(muted)
    // The two branches differ only in container alpha (0.14 light, 0.22 dark), the default onError
    // ink, and the swapped surfaceBright and surfaceDim.
    return if (!dark) lightColorScheme(
        primary = accent, onPrimary = onAccent, primaryContainer = legacy,
        onPrimaryContainer = text, inversePrimary = accentHover,
        secondary = muted, onSecondary = on, secondaryContainer = freshTonal,
        onSecondaryContainer = text, tertiary = info, onTertiary = inkOn(info),
        tertiaryContainer = info.copy(alpha = 0.14f).compositeOver(bg),
        onTertiaryContainer = text,
        background = page, onBackground = text,
        surface = page, onSurface = text,
        surfaceVariant = card2, onSurfaceVariant = text75, surfaceTint = accent,
        inverseSurface = text, inverseOnSurface = bg,
        error = danger, onError = errorInk(Color.White),
        errorContainer = danger.copy(alpha = 0.14f).compositeOver(bg),
        onErrorContainer = text,
        outline = text30, outlineVariant = border,
        surfaceBright = lowest, surfaceDim = card3,
        surfaceContainer = container, surfaceContainerHigh = card2,
        surfaceContainerHighest = card3, surfaceContainerLow = low,
        surfaceContainerLowest = lowest,
    ) else darkColorScheme(
        primary = accent, onPrimary = onAccent, primaryContainer = legacy,
        onPrimaryContainer = text, inversePrimary = accentHover,
        secondary = muted, onSecondary = on, secondaryContainer = freshTonal,
        onSecondaryContainer = text, tertiary = info, onTertiary = inkOn(info),
        tertiaryContainer = info.copy(alpha = 0.22f).compositeOver(bg),
        onTertiaryContainer = text,
        background = page, onBackground = text,
        surface = page, onSurface = text,
        surfaceVariant = card2, onSurfaceVariant = text75, surfaceTint = accent,
        inverseSurface = text, inverseOnSurface = bg,
        error = danger, onError = errorInk(Color.Black),
        errorContainer = danger.copy(alpha = 0.22f).compositeOver(bg),
        onErrorContainer = text,
        outline = text30, outlineVariant = border,
        surfaceBright = card3, surfaceDim = lowest,
        surfaceContainer = container, surfaceContainerHigh = card2,
        surfaceContainerHighest = card3, surfaceContainerLow = low,
        surfaceContainerLowest = lowest,
    )
}

// Keeps `usual` on the danger colour when it reaches 4.5:1 contrast, otherwise
// takes the better of text and bg.
private fun AppTokens.errorInk(usual: Color): Color =
    if (contrast(usual, danger) >= 4.5f) usual else inkOn(danger)

// WCAG contrast ratio between two colours.
fun contrast(a: Color, b: Color): Float {
    // Both sides get +0.05, so the ratio is never below 1 and peaks at 21 (1.05 / 0.05 for white
    // on black).
    val l1 = a.luminance() + 0.05f
    val l2 = b.luminance() + 0.05f
    return if (l1 > l2) l1 / l2 else l2 / l1
}

// Whichever of text and bg contrasts more with `fill`; text wins ties.
fun AppTokens.inkOn(fill: Color): Color =
    if (contrast(text, fill) >= contrast(bg, fill)) text else bg

// Ink for content on the primary colour: the scheme's onPrimary, unless the
// token-based ink contrasts better with primary.
@Composable
@ReadOnlyComposable
fun countInk(): Color {
    val scheme = MaterialTheme.colorScheme
    val fill = scheme.primary
    val natural = scheme.onPrimary
    // This calls the composable inkOn, so without tokens it yields black or white.
    val mine = inkOn(fill)
    // onPrimary is kept on a tie.
    return if (contrast(natural, fill) >= contrast(mine, fill)) natural else mine
}

// Ink for `fill` from the current tokens; without tokens, black on light
// fills and white on dark ones.
@Composable
@ReadOnlyComposable
fun inkOn(fill: Color): Color {
    val t = LocalAppTokens.current
    // The 0.45 luminance threshold applies only when no tokens are provided.
    return t?.inkOn(fill) ?: if (fill.luminance() > 0.45f) Color.Black else Color.White
}
