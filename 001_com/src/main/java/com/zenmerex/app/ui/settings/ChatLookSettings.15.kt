package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.SliderRow

/**
 * Only dispersion is replaced. Every other field comes from the g captured in the onChange lambda,
 * so the saved prefs hold whichever values that snapshot had.
 */
private fun dispersionChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) {
    save(g.copy(dispersion = value))
}

@Composable
private fun ColumnScope.GlassControlsContent(g: GlassPrefs, save: (GlassPrefs) -> Unit, liquid: Boolean) {
    // В prefs лежит «opacity» (видимая плотность), а ползунок показывает
    // «прозрачность», поэтому отображаем инвертированное значение.
    val transparency = 1f - g.opacity

    // The value passed to onChange is on the transparency scale, not opacity. For example, opacity
    // 0.3 shows here as 0.7.
    SliderRow(
        title = "Прозрачность",
        value = transparency,
        range = 0f..1f,
        label = ::percentLabel,
        enabled = true,
        onChange = { transparencyChanged(save, g, it) }
    )

    SliderRow(
        title = "Размытие",
        value = g.frost,
        range = 0f..1f,
        label = ::percentLabel,
        enabled = true,
        onChange = { frostChanged(save, g, it) }
    )

    // Ползунки преломления, бликов и радужной кромки показываются только
    // для liquid-стекла. refraction задаётся в диапазоне 0..96, остальные — 0..1.
    if (liquid) {
        // This slider gets its own label instead of percentLabel because its value runs 0..96, not
        // as a 0..1 fraction.
        SliderRow(
            title = "Преломление по краям",
            value = g.refraction,
            range = 0f..96f,
            label = { refractionLabel(it) },
            enabled = true,
            onChange = { refractionChanged(save, g, it) }
        )

        SliderRow(
            title = "Сила преломления",
            value = g.bend,
            range = 0f..1f,
            label = ::percentLabel,
            enabled = true,
            onChange = { bendChanged(save, g, it) }
        )

        SliderRow(
            title = "Блики",
            value = g.highlights,
            range = 0f..1f,
            label = ::percentLabel,
            enabled = true,
            onChange = { highlightsChanged(save, g, it) }
        )

        SliderRow(
            title = "Радужная кромка",
            value = g.dispersion,
            range = 0f..1f,
            label = ::percentLabel,
            enabled = true,
            onChange = { dispersionChanged(save, g, it) }
        )
    }
}
