package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Returns the text color, then the background color.
 */
private typealias LineStyle = @Composable (String) -> Pair<Color, Color>

/** Diff loaded by [load], colored per line (added/removed/hunk/file headings). */
@Composable
private fun DiffViewer(load: suspend () -> String) {
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on load, so a different loader restarts the fetch.
    LaunchedEffect(load) {
        runCatching { load() }
            .onSuccess { text -> lines = text.lines().dropLastWhile { it.isEmpty() } }
            .onFailure { e -> error = ErrorText.of(e) }
    }
    val extra = LocalExtraColors.current
    when {
        // Error is checked first, because a failed load leaves lines null and would otherwise show
        // as loading forever.
        error != null -> ErrorText(error ?: "")
        lines == null -> Loading()
        (lines ?: emptyList()).isEmpty() ->
            AppText("Изменений нет", modifier = Modifier.padding(20.dp))
        else ->
            CodeLines(
                lines ?: emptyList(),
                wrap = LocalDisplayPrefs.current.wrapDiffs,
                numbered = LocalDisplayPrefs.current.diffLineNumbers,
            ) { l ->
                when {
                    // File headings are tested before single "+" and "-" so that "+++" and "---"
                    // lines are not colored as added or removed.
                    l.startsWith("+++") || l.startsWith("---") -> extra.accentTeal to Color.Transparent
                    l.startsWith("+") -> extra.addText to extra.addBg
                    l.startsWith("-") -> extra.delText to extra.delBg
                    l.startsWith("@@") -> extra.accentViolet to Color.Transparent
                    l.startsWith("diff --git") || l.startsWith("index ") ->
                        MaterialTheme.colorScheme.onSurfaceVariant to Color.Transparent
                    else -> MaterialTheme.colorScheme.onSurfaceVariant to Color.Transparent
                }
            }
    }
}

@Composable
private fun CodeLines(lines: List<String>, wrap: Boolean, numbered: Boolean = true, style: LineStyle) {
    val h = rememberScrollState()
    // Width of the gutter = digits of the largest line number.
    val digits = lines.size.toString().length
    SelectionContainer {
        if (wrap) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 6.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                itemsIndexed(lines) { i, ln ->
                    val (fg, bg) = style(ln)
                    // In wrap mode the background spans the full row width.
                    DiffRow(ln, i + 1, digits, numbered, fg, bg, Modifier.fillMaxWidth().background(bg), wrap)
                }
            }
        } else {
            // Without wrap, long lines scroll sideways as one block, and each row's background
            // covers only its text.
            LazyColumn(
                Modifier.fillMaxSize().horizontalScroll(h).padding(horizontal = 6.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                itemsIndexed(lines) { i, ln ->
                    val (fg, bg) = style(ln)
                    DiffRow(ln, i + 1, digits, numbered, fg, bg, Modifier.background(bg), wrap)
                }
            }
        }
    }
}

@Composable
private fun DiffRow(ln: String, num: Int, digits: Int, numbered: Boolean, fg: Color, bg: Color, rowModifier: Modifier, wrap: Boolean) {
    Row(rowModifier.padding(vertical = 1.dp)) {
        if (numbered) {
            AppText("%${digits}d".format(num).replace(' ', ' '), size = 11.sp,
                color = LocalExtraColors.current.gutter, fontFamily = FontFamily.Monospace, maxLines = 1)
            Spacer(Modifier.width(8.dp))
        }
        // With wrap on, the text is made to fill the remaining width and wraps there; with wrap
        // off it keeps its own width.
        AppText(ln, size = 12.5.sp, color = fg, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f, wrap))
    }
}
