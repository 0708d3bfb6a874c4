package com.zenmerex.app.ui.theme

import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Масштаб интерфейса.
 *
 * Два пути:
 *  - **Текст** — через `Density.fontScale`. Все `sp` масштабируются штатно.
 *  - **UI** (`.dp`-геометрия) — через масштабированный `Density` с кратным `density`.
 *
 * UI-масштаб прижат к STOPS = [0.7 .. 1.0 шаг 0.05]. Любое значение UI-слайдера
 * защёлкивается к ближайшей ступеньке.
 */
object InterfaceScale {

    /** Минимум UI-масштаба (70 %). */
    const val MIN = 0.7f
    /** Максимум UI-масштаба (100 %). */
    const val MAX = 1.0f
    const val STEP = 0.05f

    /** Фиксированный перечень UI-масштаба: 0.70, 0.75, … 1.00 (7 шагов). */
    val STOPS: List<Float> = (0..((MAX - MIN) / STEP).roundToInt()).map { MIN + it * STEP }

    /** защёлкивает произвольное значение к ближайшей ступеньке из [STOPS]. */
    fun clamp(v: Float): Float {
        // coerceIn leaves NaN as it is, and every distance would be NaN. Such input falls back to
        // 100 %.
        if (v.isNaN()) return 1f
        val c = v.coerceIn(MIN, MAX)
        return STOPS.minBy { abs(it - c) }
    }

    /**
     * Масштабированный [Density]: `density` умножается на прижатый UI-масштаб,
     * `fontScale` — на текстовый масштаб [text].
     */
    fun density(base: Density, ui: Float, text: Float): Density = Density(
        density = base.density * clamp(ui),
        fontScale = base.fontScale * text,
    )

    /** «90 %» для читаемой надписи под UI-слайдером. */
    fun label(v: Float): String = "${(clamp(v) * 100).roundToInt()} %"
}
