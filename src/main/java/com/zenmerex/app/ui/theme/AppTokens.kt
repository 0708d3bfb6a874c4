package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Резолвленные значения палитры. Последние семь цветов по умолчанию равны
 * [Color.Unspecified].
 */
@Immutable
data class AppTokens(
    val dark: Boolean,
    val bg: Color,
    val card1: Color,
    val card2: Color,
    val card3: Color,
    val field: Color,
    val border: Color,
    val text: Color,
    val text75: Color,
    val text50: Color,
    val text30: Color,
    val accent: Color,
    val accentHover: Color,
    val onAccent: Color,
    val bubble: Color,
    val code: Color,
    val rail: Color,
    val lowest: Color,
    val low: Color,
    val container: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,
    val bubbleText: Color = Color.Unspecified,
    val codeText: Color = Color.Unspecified,
    val link: Color = Color.Unspecified,
    val accentSoft: Color = Color.Unspecified,
    val tonal: Color = Color.Unspecified,
    val agentBubble: Color = Color.Unspecified,
    val agentBubbleText: Color = Color.Unspecified,
)
