package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.Wallpaper

/** Живой пример чата, обёрнутый в стекло светлой или тёмной темы. */
@Composable
private fun chatExampleGlass(
    tokens: AppTokens?, modifier: Modifier, height: Dp, shape: Shape,
    viewport: MutableState<IntSize>, look: ChatLook, agentBubbles: Boolean, bubbleGlass: GlassPrefs,
    agentFill: Color, agentInk: Color, myInk: Color
) {
    // With no tokens, the example uses the light glass.
    GlassAppearance(tokens?.dark ?: false) {
        chatExampleContent(
            modifier, height, shape, viewport, tokens, look, agentBubbles, bubbleGlass,
            agentFill, agentInk, myInk
        )
    }
}

// ─── Страница обоев ────────────────────────────────────────────

/** Сплошные цвета фона на выбор. */
private val BACK_COLORS = listOf(
    0xFFFFEEF1, 0xFFE8F5E9, 0xFFDCE3E9, 0xFF0D1621, 0xFF4A9B3E, 0xFFF2E0C6,
    0xFFB6AEA4, 0xFF262E34, 0xFFCFF3FF, 0xFFEFEEEE,
)

private fun onImagePicked(
    original: Wallpaper, error: MutableState<String?>, prefs: AppPrefs,
    dark: Boolean, uri: String?
) {
    // A null uri reports the error and leaves the stored wallpaper unchanged.
    if (uri == null) setBackgroundError(error, "Не удалось открыть картинку")
    else saveBackground(prefs, error, dark, original.copy(kind = Wallpaper.Kind.Image, image = uri))
}

private fun onKindPicked(
    original: Wallpaper, dark: Boolean, launchImagePick: () -> Unit,
    prefs: AppPrefs, error: MutableState<String?>, kind: Wallpaper.Kind
) {
    when (kind) {
        Wallpaper.Kind.Plain -> saveBackground(prefs, error, dark, original.copy(kind = kind))
        // A solid color keeps only the first existing color. With no colors at all, a theme
        // default is used instead.
        Wallpaper.Kind.Color -> saveBackground(
            prefs, error, dark, original.copy(
                kind = kind,
                colors = original.colors.take(1).ifEmpty { listOf(if (dark) 0xFF0F0F10 else 0xFFD8E4F3) })
        )

        // Existing colors are kept only when there are at least two. Otherwise a theme default is
        // used: two colors for dark, four for light.
        Wallpaper.Kind.Gradient -> saveBackground(
            prefs, error, dark, original.copy(
                kind = kind,
                colors = original.colors.takeIf { it.size >= 2 } ?: (if (dark)
                    listOf(0xFF1C1F33, 0xFF3A2A4A)
                else
                    listOf(0xFFDBDDBB, 0xFF6BA587, 0xFFD5D88D, 0xFF88B884)))
        )

        // A wallpaper with no pattern yet falls back to "doodles".
        Wallpaper.Kind.Pattern -> saveBackground(
            prefs, error, dark,
            patterned(original, original.pattern ?: "doodles", dark)
        )

        // Without a saved image this only opens the picker and saves nothing. Saving then happens
        // in onImagePicked once a uri arrives.
        Wallpaper.Kind.Image ->
            if (original.image == null) launchImagePick()
            else saveBackground(prefs, error, dark, original.copy(kind = kind))
    }
}

private fun onPlainColorPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, c: Long
) = saveBackground(prefs, error, dark, original.copy(colors = listOf(c)))

private fun onColorsPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, colors: List<Long>
) = saveBackground(prefs, error, dark, original.copy(colors = colors))

private fun onPatternPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, id: String
) = saveBackground(prefs, error, dark, original.copy(pattern = id))

@Composable
private fun ColumnScope.patternSection(
    shown: List<Patterns.Pattern>, original: Wallpaper, tokens: AppTokens,
    prefs: AppPrefs, dark: Boolean, error: MutableState<String?>
) {
    // The callback is rebuilt when prefs, dark or original change, so a pick copies the current
    // wallpaper rather than an earlier one.
    PatternGrid(shown, original, tokens, 3, onPick = remember(prefs, dark, original) {
        { id: String -> onPatternPicked(original, prefs, error, dark, id) }
    })
}

@Composable
private fun ColumnScope.colorSection(
    original: Wallpaper, prefs: AppPrefs, dark: Boolean,
    error: MutableState<String?>, own: MutableState<Boolean>
) {
    // This is null when there are no colors, and then the custom-color row shows no hex value.
    val now = original.colors.firstOrNull()
    // The keys match patternSection. The callback must copy the latest original, or a pick would
    // drop changes made since.
    ColorGrid(BACK_COLORS, now, remember(prefs, dark, original) {
        { c: Long -> onPlainColorPicked(original, prefs, error, dark, c) }
    })
    NavRow(
        "Свой цвет",
        icon = Icons.Outlined.Colorize,
        value = now?.let { hex(Color(it)) },
        hue = Hue.Violet,
        onClick = remember { { setOwnColor(own, true) } }
    )
}

@Composable
private fun ColumnScope.colorsField(
    original: Wallpaper, tokens: AppTokens, prefs: AppPrefs, dark: Boolean,
    error: MutableState<String?>
) {
    ColorsField(
        "Цвета · ${original.colors.size} из 4", original.colors, 2, 4, tokens.accent, "Цвет фона",
        remember(prefs, dark, original) {
            { colors: List<Long> -> onColorsPicked(original, prefs, error, dark, colors) }
        }
    )
}
