package com.zenmerex.app.ui.chat

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MathTexTest {
    @Test
    fun onlyWellFormedNonEmptyFormulasParse() {
        assertTrue(MathTex.parses("\\frac{a}{b} + \\sqrt{x^2}"))
        assertFalse(MathTex.parses("\\left( x"))
        assertFalse(MathTex.parses("\\notacommand{x}"))
        assertFalse(MathTex.parses(""))
    }
}
