package com.zenmerex.app.ui.chat

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.ui.sideways
import com.hrm.latex.renderer.measure.rememberLatexMeasurer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexTheme
import com.hrm.latex.renderer.model.LineBreakingConfig
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.elements.material.MarkdownBasicText
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.markdownDimens

/** Inline-content id for the formula behind a marker character. */
fun mathId(marker: Char): String = "math:${marker.code}"

/**
 * Measures the markers' formulas as inline content. Yields [MathContent.None] for an empty set;
 * a formula that doesn't parse or fails to render is reported as rejected.
 */
@Composable
fun rememberMathContent(
    formulas: Map<Char, MarkdownMath.Formula>,
    fontSize: TextUnit,
    color: Color,
    maxWidthPx: Float? = null,
): MathContent {
    // Returning before any remember call means an empty set creates no config or measurer.
    if (formulas.isEmpty()) return MathContent.None
    // A new config makes a new measurer, and that re-keys the content below, so all formulas are
    // re-measured when size, colour or bound changes.
    val config = remember(fontSize, color, maxWidthPx) {
        LatexConfig(
            fontSize,
            LatexTheme.light(color),
            // A width bound lets the renderer break an over-wide formula.
            LineBreakingConfig(maxWidthPx != null, maxWidthPx),
        )
    }
    val measurer = rememberLatexMeasurer(config)
    val isDark = isSystemInDarkTheme()
    return remember(formulas, measurer, isDark) {
        val inline = HashMap<String, InlineTextContent>()
        val rejected = HashSet<Char>()
        for ((marker, formula) in formulas) {
            // Line breaks are folded to spaces before the formula is parsed and rendered.
            val source = lineBreak.replace(formula.source, " ")
            // A formula that fails to parse is rejected without being rendered.
            if (!MathTex.parses(source)) {
                rejected += marker
                continue
            }
            // Any exception while rendering, or a null result, rejects just this marker instead of
            // failing the whole set.
            val content = runCatching {
                // Inline formulas are rendered in text style, unless that is wider than the
                // bound, in which case the plain source is rendered with line breaking.
                val texInline = "\\textstyle $source"
                // Display formulas skip the text-style prefix, so they render in display style.
                if (formula.display) {
                    measurer.inlineContent(source, config, isDark)
                } else if (maxWidthPx != null) {
                    val styled = measurer.measure(texInline, config, isDark)
                    // A null measurement counts as width 0, so the text-style form is kept. With a
                    // bound of 300 px and a styled width of 340 px, the plain source is rendered
                    // with line breaking.
                    if ((styled?.widthPx ?: 0f) > maxWidthPx) {
                        measurer.inlineContent(source, config, isDark)
                    } else {
                        measurer.inlineContent(texInline, config, isDark)
                    }
                } else {
                    measurer.inlineContent(texInline, config, isDark)
                }
            }.getOrNull()
            // mathId('a') gives "math:97", so each marker maps to its own inline id.
            if (content == null) rejected += marker else inline[mathId(marker)] = content
        }
        MathContent(inline, rejected)
    }
}

/** Font size for formulas: 1.2x the style's size for display, 1.1x inline, based on 16.sp when unspecified. */
fun mathFontSize(style: TextStyle, display: Boolean): TextUnit {
    val base = if (style.fontSize.isSpecified) style.fontSize else 16.sp
    // With 16.sp the result is 19.2sp for display and 17.6sp for inline.
    return base * if (display) 1.2f else 1.1f
}

/** A block-level formula as its own panel, scrolled sideways when it is too wide. */
@Composable
fun MathBlock(
    formula: MarkdownMath.Formula,
    style: TextStyle,
    codeStyle: TextStyle,
    colors: MarkdownColors,
) {
    // The map holds one formula, so this marker only has to match the id used for lookup and for
    // the inline content.
    val id = '\ue000'
    val color = colors.text
    val formulas = remember(formula) { mapOf(id to formula) }
    // No width bound is passed, so over-wide formulas scroll instead of breaking.
    val math = rememberMathContent(formulas, mathFontSize(style, display = true), color)
    val content = math.inline[mathId(id)]
    if (content == null) {
        // Not renderable: show the source as a copyable code block instead.
        CompositionLocalProvider(
            LocalMarkdownColors provides colors,
            LocalMarkdownDimens provides markdownDimens(),
        ) { CopyableCode(formula.source, "LaTeX", codeStyle) }
        return
    }
    // Line breaks are folded to spaces, as in rememberMathContent.
    val text = remember(formula) {
        buildAnnotatedString { appendInlineContent(mathId(id), lineBreak.replace(formula.source, " ")) }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Centred while it fits, scrolled sideways once it doesn't.
        Box(
            Modifier.sideways(rememberScrollState(), false),
        ) {
            MarkdownBasicText(
                text = text,
                style = style.copy(lineHeight = TextUnit.Unspecified),
                color = color,
                inlineContent = mapOf(mathId(id) to content),
            )
        }
    }
}

// Matches a line break, which is folded to a space before rendering.
private val lineBreak = Regex("\\r?\\n")
