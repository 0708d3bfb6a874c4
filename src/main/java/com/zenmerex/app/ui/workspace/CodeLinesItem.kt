/*
 * Renders one line of a code listing inside a lazy list: it picks the line by index, asks the
 * style callback for an optional background and text colour pair, and draws an optional
 * right-aligned line number followed by the monospaced text.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.monoStyle

@Composable
internal fun LazyItemScope.CodeLinesItem(
    index: Int,
    items: List<String>,
    style: @Composable (line: String) -> Pair<Color, Color>?,
    wrap: Boolean,
    numbered: Boolean,
    digits: Int,
) {
    val line = items[index]
    // A null result keeps a transparent background and the theme's onSurface text colour; first is
    // the background, second the text colour.
    val st = style(line)
    Row(
        modifier = Modifier
            .then(if (wrap) Modifier.fillMaxWidth() else Modifier.widthIn(min = 400.dp))
            .background(st?.first ?: Color.Transparent)
            .padding(horizontal = 8.dp),
    ) {
        if (numbered) {
            // Numbers are one-based and left-padded to digits, so index 8 with digits 3 shows "
            // 9".
            AppText(
                (index + 1).toString().padStart(digits),
                modifier = Modifier.padding(end = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = monoStyle,
            )
        }
        // Empty lines keep their height; tabs are expanded to four spaces
        AppText(
            line.ifEmpty { " " }.replace("\t", "    "),
            color = st?.second ?: MaterialTheme.colorScheme.onSurface,
            softWrap = wrap,
            style = monoStyle,
        )
    }
}
