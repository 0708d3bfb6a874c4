package com.zenmerex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

// Desktop has no dynamic palette, so there is no scheme to offer.
@Composable
fun dynamicScheme(dark: Boolean): ColorScheme? = null

// A desktop window has no status bar or nav bar to tint; nothing to do.
@Composable
fun SystemBarsEffect(dark: Boolean) = Unit

/** Named bundled families (classpath resources under font/). */
fun uiFontFamily(id: String): FontFamily? = when (id) {
    "fira" -> FontFamily(
        Font("font/firasans_regular.ttf", FontWeight.Normal),
        Font("font/firasans_medium.ttf", FontWeight.Medium),
        Font("font/firasans_semibold.ttf", FontWeight.SemiBold),
        Font("font/firasans_bold.ttf", FontWeight.Bold),
    )
    "inter" -> FontFamily(
        Font("font/inter_regular.ttf", FontWeight.Normal),
        Font("font/inter_medium.ttf", FontWeight.Medium),
        Font("font/inter_semibold.ttf", FontWeight.SemiBold),
        Font("font/inter_bold.ttf", FontWeight.Bold),
    )
    "ptsans" -> FontFamily(
        Font("font/ptsans_regular.ttf", FontWeight.Normal),
        Font("font/ptsans_bold.ttf", FontWeight.Bold),
    )
    else -> null    // "system" and anything unknown -> theme default
}

/**
 * Unlike uiFontFamily, this never returns null, so code text has no fallback to the theme default.
 * Only Normal and Bold faces are bundled. Medium or SemiBold requests resolve to whichever of
 * these two the font matcher picks.
 */
fun monoFontFamily(): FontFamily = FontFamily(
    Font("font/jetbrains_mono_regular.ttf", FontWeight.Normal),
    Font("font/jetbrains_mono_bold.ttf", FontWeight.Bold),
)
