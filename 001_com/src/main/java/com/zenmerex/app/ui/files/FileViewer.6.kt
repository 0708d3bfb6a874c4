package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lays the content out turned by 90 degrees: it is measured within the swapped constraints
 * and placed rotated so that it fills the swapped size.
 */
private fun Modifier.turnedFit(w: Int, h: Int): Modifier =
    this.then(
        Modifier.layout { m, c ->
            val p = m.measure(
                Constraints(
                    minWidth = c.minHeight,
                    maxWidth = c.maxHeight,
                    minHeight = c.minWidth,
                    maxHeight = c.maxWidth,
                ),
            )
            layout(p.height, p.width) {
                // The layer turns about its centre, so this offset lines the centres up. For
                // content measured at 300×100, the layout is 100×300 and the placement is (-100,
                // 100), which puts both centres at (50, 150).
                p.placeWithLayer((p.height - p.width) / 2, (p.width - p.height) / 2) {
                    rotationZ = 90f
                }
            }
        },
    )

@Composable
private fun TextContent(f: File, markdown: Boolean) {
    // Keyed on the file, so opening another file resets to the loading state.
    var text by remember(f) { mutableStateOf<String?>(null) }
    var truncated by remember(f) { mutableStateOf(false) }
    LaunchedEffect(f) {
        withContext(Dispatchers.IO) {
            val bytes = f.inputStream().buffered().use { it.readNBytesCompat(512 * 1024) }
            // This compares against the file length when it is checked, so a file of exactly 512
            // KB is not flagged as truncated.
            truncated = f.length() > bytes.size.toLong()
            // A cut at 512 KB can split a multi-byte character, which then decodes as a
            // replacement character.
            text = String(bytes, Charsets.UTF_8)
        }
    }
    val t = text
    if (t == null) {
        CircularProgressIndicator()
        return
    }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
    ) {
        if (truncated) {
            AppText(
                "Показаны первые 512 КБ — целиком файл можно сохранить или открыть в другом приложении",
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        SelectionContainer {
            if (markdown)
                MarkdownText(t, style = com.zenmerex.app.ui.theme.AppMarkdownTextStyle)
            else
                AppText(
                    t,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
    }
}

private fun java.io.InputStream.readNBytesCompat(n: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buf = ByteArray(8192)
    var left = n
    while (left > 0) {
        // Never asks for more than what is left, so the result holds at most n bytes.
        val r = read(buf, 0, minOf(buf.size, left))
        // A negative count means end of stream, so shorter files return fewer bytes.
        if (r < 0) break
        out.write(buf, 0, r)
        left -= r
    }
    return out.toByteArray()
}
