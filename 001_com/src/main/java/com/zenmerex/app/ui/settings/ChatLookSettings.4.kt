package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.theme.Patterns
import com.zenmerex.app.ui.theme.Wallpaper

// Turns a wallpaper into a Pattern wallpaper with the given pattern id, keeping its
// colours (or falling back to defaults) and intensity when it already is one.
private fun patterned(w: Wallpaper, id: String, dark: Boolean): Wallpaper =
    w.copy(
        kind = Wallpaper.Kind.Pattern,
        colors = if (w.kind == Wallpaper.Kind.Pattern) w.colors else w.colors.ifEmpty {
            // These defaults apply only when a non-Pattern wallpaper has no colours; any existing
            // list is kept unchanged.
            if (dark) listOf(0xFF4A78C8, 0xFF6A58C0) else listOf(0xFFDBDDBB, 0xFF6BA587, 0xFFD5D88D, 0xFF88B884)
        },
        pattern = id,
        intensity = if (w.kind == Wallpaper.Kind.Pattern) w.intensity else if (dark) .5f else .4f,
    )

@Composable fun ColumnScope.PatternsPage(prefs: AppPrefs, dark: Boolean) {
        // Read so the page recomposes when the prefs change.
        LocalPrefsVersion.current
        val choice = prefs.themeChoice()
        // Uses the wallpaper for the current light or dark look, so each mode's pattern is
        // previewed separately.
        val w0 = choice.look(dark).wallpaper
        // Patterns are previewed on a Pattern wallpaper, so any other kind is converted first.
        val w = if (w0.kind == Wallpaper.Kind.Pattern) w0
                else patterned(w0, w0.pattern ?: "doodles", dark)
        // The converted wallpaper only drives the preview; this page writes nothing to prefs until
        // a pattern is picked.
        PatternGrid(
            list = Patterns.all, w = w, tokens = shownTokens(choice, dark), columns = 4,
            modifier = Modifier.padding(top = 12.dp),
            onPick = { onPatternPicked(prefs, dark, it) },
        )
}
