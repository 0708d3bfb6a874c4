package com.zenmerex.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.FieldBlock
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.SliderRow
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.Wallpaper

/**
 * Настройки фона чата.
 */
@Composable
private fun BackgroundPage(navigate: (Route) -> Unit, prefs: AppPrefs, tokens: AppTokens) {
    var error = remember { mutableStateOf<String?>(null) }
    var dark = (tokens.bg0).luminance() < 0.5f
    val w = prefs.wallpaper
    // Mode follows the size of w.back: empty is 0 (black), one color is 1, two or more is 2
    // (gradient). For example, three colors give 2.
    val backMode = if (w.back.size >= 2) 2 else if (w.back.size == 1) 1 else 0
    FormPage("Фон чата", "Фон заполняет экран по центру. Контраст с сообщениями считается от средней яркости.", navigate) {
        ErrorLine(error.value)
        Group {
            // Dark means tokens.bg0 has luminance below 0.5. The color under the pattern can only
            // be chosen then.
            if (dark) {
                FieldBlock(label = "Фон под узором") {
                    SegmentedControl(
                        options = listOf(0 to "Чёрный", 1 to "Цвет", 2 to "Градиент"),
                        selected = backMode,
                        onChange = { m ->
                            val back = when (m) {
                                // Black stores no colors. One color keeps the first saved color or
                                // a fixed fallback. Gradient keeps the list only if it already has
                                // two or more colors, otherwise it uses a default pair.
                                0 -> emptyList()
                                1 -> listOf(w.back.firstOrNull() ?: 0xFF1B2433L)
                                else -> w.back.takeIf { it.size >= 2 } ?: listOf(0xFF1C1F33L, 0xFF3A2A4AL)
                            }
                            backgroundPageSave(prefs, error, dark, w.copy(back = back))
                        },
                    )
                }
                // Mode 1 needs exactly one color; a gradient takes two to four.
                if (backMode > 0) {
                    ColorsField(
                        label = if (backMode == 1) "Цвет под узором" else "Цвета под узором",
                        colors = w.back,
                        min = if (backMode == 1) 1 else 2,
                        max = if (backMode == 1) 1 else 4,
                        defaultSeed = Color(0xFF1B2433),
                        addLabel = "Фон под узором",
                        onColors = { backgroundPageSave(prefs, error, dark, w.copy(back = it)) },
                    )
                }
            }
            // On a light theme this list is labelled as the color under the pattern.
            ColorsField(
                label = if (dark) "Цвета линий" else "Цвета под узором",
                colors = w.colors,
                min = 1,
                max = 4,
                defaultSeed = tokens.accent,
                addLabel = if (dark) "Цвет линий" else "Цвет под узором",
                onColors = { backgroundPageSave(prefs, error, dark, w.copy(colors = it)) },
            )
            // Shown as a percentage, so 0.35 reads "35%". The range starts at 0.1.
            SliderRow("Интенсивность", w.intensity, 0.1f..1f, { v: Float -> "%.0f%%".format(v * 100) },
                enabled = true,
                onChange = { backgroundPageSave(prefs, error, dark, w.copy(intensity = it)) })
        }
        Group {
            SliderRow("Детализация", w.blur, 0f..1f, { v: Float -> "%.0f%%".format(v * 100) },
                onChange = { backgroundPageSave(prefs, error, dark, w.copy(blur = it)) })
            // Shown with two decimals, so 1.5 reads "×1.50".
            SliderRow("Размер элементов", w.scale, 0.5f..2.5f, { v: Float -> "×%.2f".format(v) },
                onChange = { backgroundPageSave(prefs, error, dark, w.copy(scale = it)) })
        }

        // Кнопка сброса всегда выключена.
        SectionTitle("Сброс")
        com.zenmerex.app.ui.GhostButton(
            label = "По умолчанию",
            enabled = false,
            onClick = { },
        )
        Text(
            "Сброс фона к дефолтам ещё не поддержан — " +
                "фон сейчас один для всех тем.",
            style = com.zenmerex.app.ui.theme.AppText.Caption,
            color = tokens.ink3,
        )
    }
}
