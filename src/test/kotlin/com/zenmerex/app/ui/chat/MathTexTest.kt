/*
 * Checks formula handling in chat: MathTex.parses accepts only well-formed, non-empty TeX, and
 * MathBlock draws a parsed formula as a picture but shows a formula that fails to parse as its
 * source. The drawing test renders both blocks in one composition and checks the good one by
 * counting dark pixels in its capture.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.m3.markdownColor
import com.zenmerex.app.core.text.MarkdownMath
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MathTexTest {
    @Test
    fun onlyWellFormedNonEmptyFormulasParse() {
        // An unclosed \left, an unknown command and an empty string each make parses return false.
        assertTrue(MathTex.parses("\\frac{a}{b} + \\sqrt{x^2}"))
        assertFalse(MathTex.parses("\\left( x"))
        assertFalse(MathTex.parses("\\notacommand{x}"))
        assertFalse(MathTex.parses(""))
    }

    @Test
    fun aFormulaIsDrawnAsAPictureAndABadOneAsItsSource() = runComposeUiTest {
        val style = TextStyle(fontSize = 16.sp)
        setContent {
            val colors = markdownColor(text = Color.Black)
            Box(Modifier.background(Color.White).testTag("good")) {
                MathBlock(MarkdownMath.Formula("x^2", true, "\$\$x^2\$\$"), style, style, colors)
            }
            // This block sits outside the tagged Box, so the capture of "good" holds only the
            // first formula's pixels.
            MathBlock(MarkdownMath.Formula("\\notacommand{x}", true, "\$\$\\notacommand{x}\$\$"), style, style, colors)
        }
        onNodeWithContentDescription("x^2").assertExists()
        val picture = onNodeWithTag("good").captureToImage().toPixelMap()
        // Counts pixels whose red channel is below half. On the white background only the
        // black-inked formula gives such pixels, so a block drawn empty would count zero.
        val inked = (0 until picture.width).sumOf { x -> (0 until picture.height).count { y -> picture[x, y].red < 0.5f } }
        assertTrue(inked > 20, "the formula left $inked dark pixels")
        // The unknown command falls back to a code block that shows the source.
        onNodeWithText("LaTeX").assertExists()
    }
}
