/*
 * Tests two text helpers. wholeWordLines packs words into lines using a caller-supplied width
 * function. widestWordWidth must return the measured width of the longest single word.
 */
package com.zenmerex.app.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import kotlin.test.Test
import kotlin.test.assertEquals

class KitTextTest {
    @Test
    fun linesBreakOnlyBetweenWords() {
        // Width is the character count: «раз два» (7) fits in 9, «раз два три» (11) does not.
        assertEquals(listOf("раз два", "три", "четыре"), wholeWordLines("раз два три четыре", 9) { it.length })
        // A word wider than the line keeps a line of its own and is not cut into pieces.
        assertEquals(listOf("а", "длиннющее", "б"), wholeWordLines("а длиннющее б", 5) { it.length })
    }

    @Test
    fun widestWordIsTheLongestSingleWord() {
        // Uses one measurer and style both for the expected width and for widestWordWidth, so the
        // two numbers are comparable.
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val style = TextStyle(fontSize = 14.sp)
        val longest = measurer.measure("абвгдежз", style, softWrap = false).size.width
        assertEquals(longest, widestWordWidth("аб абвгдежз абв", style, measurer))
        // A string of spaces has no words, so the expected width is 0.
        assertEquals(0, widestWordWidth("  ", style, measurer))
    }
}
