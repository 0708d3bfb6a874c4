package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable

/**
 * Настройки liquid-glass.
 *
 * [GlassMode.Off] значит, что стекло не нарисовано вообще.
 */
@Immutable
data class GlassPrefs(
    /** Режим подложки. */
    val mode: GlassMode = GlassMode.Off,
    /** Поведение стекла. */
    val kind: GlassKind = GlassKind.Regular,
    /** Полупрозрачность подложки. */
    val opacity: Float = 0.35f,
    /** Матовость — размытие фона за стеклом. */
    val frost: Float = 0.5f,
    /** Преломление. */
    val refraction: Float = 24f,
    /** Сила изгиба, 0..1. */
    val bend: Float = 0.75f,
    /** Яркость блика 0..1. */
    val highlights: Float = 0.5f,
    /** Вес aberration, 0..1. */
    val dispersion: Float = 0f,
) {
    /**
     * Only Off reads as off. The other fields keep their values while off, so picking a mode again
     * brings the old look back.
     */
    val on: Boolean get() = mode != GlassMode.Off
}
