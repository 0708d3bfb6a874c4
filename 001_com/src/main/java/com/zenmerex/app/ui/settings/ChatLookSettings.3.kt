package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.theme.Patterns
import com.zenmerex.app.ui.theme.Wallpaper

/**
 * Background page of the chat look settings: the wallpaper kind selector and the content
 * for the selected kind.
 */
@Composable
fun ColumnScope.BackgroundPage(prefs: AppPrefs, dark: Boolean, onSub: (AppearanceSub) -> Unit) {
    // Reading this local subscribes the page to preference changes, so the values read from prefs
    // below are fetched again after every save, even though the value itself is unused.
    LocalPrefsVersion.current
    // One error slot shared by every group and the picker; while it is non-null it is shown as an
    // error notice above the selector.
    val error = remember { mutableStateOf<String?>(null) }
    val ownColor = remember { mutableStateOf(false) }
    val c = prefs.themeChoice()
    val w = c.look(dark).wallpaper
    val tokens = c.shownTokens(dark)
    val pickImage = rememberWallpaperPicker { p -> onWallpaperPicked(w, error, prefs, dark, p) }
    error.value?.let { Notice(it, isError = true) }

    val kind = w.kind
    SegmentedControl(
        items = KINDS, selected = kind, modifier = Modifier.padding(top = 12.dp),
        onSelect = { new -> onKindSelected(w, dark, pickImage, prefs, error, new) },
    )

    when (w.kind) {
        Wallpaper.Kind.Plain -> {}
        Wallpaper.Kind.Color -> Group { ColorGroupContent(w, prefs, dark, error, ownColor, this) }
        Wallpaper.Kind.Gradient -> Group { GradientGroupContent(w, tokens, prefs, dark, error, this) }
        Wallpaper.Kind.Image -> {
            Group {
                ImageGroupContent(pickImage, w, prefs, dark, error, this)
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Smartphone, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Hint("Картинка хранится только на этом устройстве", Modifier.padding(start = 6.dp))
            }
        }
        Wallpaper.Kind.Pattern -> {
            // The current pattern first, then the others, limited to six previews
            val feature = Patterns.all.filter { it.id == w.pattern }
            // If the stored pattern id matches none in Patterns.all, feature is empty and the
            // first six patterns are shown unchanged.
            val shown = (feature + Patterns.all.filterNot { it.id == w.pattern }).take(6)
            Group(
                title = "Узор",
                action = "Все ${Patterns.all.size}",
                onAction = { onSub(AppearanceSub.Patterns) },
            ) {
                PatternGroupContent(shown, w, tokens, prefs, dark, error, this)
            }
            Group {
                PatternOptionsGroupContent(dark, w, prefs, tokens, error, this)
            }
        }
    }

    if (ownColor.value) {
        // The sheet starts from the wallpaper's first color, or the theme background when the
        // wallpaper has no colors.
        ColorSheet(
            title = "Цвет фона",
            initial = w.colors.firstOrNull()?.let { Color(it) } ?: tokens.bg,
            onDismiss = remember { { ownColor.value = false } },
            onPick = remember(w, prefs, error, dark) { { col ->
                saveWallpaper(prefs, error, dark, w.copy(Wallpaper.Kind.Color, listOf(argb(col))))
                // Closing after the save means a pick both switches the kind to Color with that
                // single color and hides the sheet.
                ownColor.value = false
            } },
        )
    }
}

/**
 * List order sets the order of the segments.
 */
private val KINDS = listOf(
    Wallpaper.Kind.Plain to "Обычный",
    Wallpaper.Kind.Color to "Цвет",
    Wallpaper.Kind.Gradient to "Градиент",
    Wallpaper.Kind.Pattern to "Узор",
    Wallpaper.Kind.Image to "Картинка",
)
