// Stand-in for the LaTeX renderer library (not served by any registry here): how a formula is drawn.
package com.hrm.latex.renderer.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

class LatexTheme(val color: Color) {
    companion object {
        fun light(color: Color) = LatexTheme(color)
    }
}

/** With [enabled], formulas wider than [maxWidth] pixels are broken into lines. */
class LineBreakingConfig(val enabled: Boolean, val maxWidth: Float?)

class LatexConfig(val fontSize: TextUnit, val theme: LatexTheme, val lineBreaking: LineBreakingConfig)
