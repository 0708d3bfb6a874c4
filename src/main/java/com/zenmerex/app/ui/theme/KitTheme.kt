/*
 * Shared Compose styling: a 13/19 sp monospaced text style built on the family that monoFontFamily
 * returns, the three colours of the dark schedule panel, and a semi-bold, slightly spaced style
 * for list section headers. Each value is created once when it is first used and is read from
 * anywhere in the UI.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Моноширинное семейство кода и журналов. */
val monoFamily: FontFamily = monoFontFamily()

/** Стиль моноширинного текста. */
val monoStyle: TextStyle = TextStyle(fontFamily = monoFamily, fontSize = 13.sp, lineHeight = 19.sp)

/** Цвета тёмной панели расписаний: фон, текст и приглушённый текст. */
val HapBlack = Color(0xFF0E0E12)
val HapInk = Color(0xFFF2F2F5)
val HapInkDim = Color(0xFF8E8E99)

/** Стиль подписи над разделом списка. */
val SectionHeader: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp)
