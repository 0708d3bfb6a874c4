package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboard

import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.desktop.DesktopClipboard

// Desktop: a rich copy goes straight to the system clipboard with both its plain and HTML forms.
@Composable
fun rememberRichCopy(): (RichCopy.Clip) -> Unit {
    // Remembered so every recomposition hands callers the same lambda instance.
    return remember { { clip: RichCopy.Clip -> DesktopClipboard.copyRich(clip.plain, clip.html) } }
}

// Wraps the clipboard so pastes inside [content] go through MarkdownPasteClipboard.
@Composable
fun RichPaste(content: @Composable () -> Unit) {
    val base = LocalClipboard.current
    // Keyed on base so a new underlying clipboard gets a new wrapper instead of one that still
    // writes to the old one.
    val interceptor = remember(base) { MarkdownPasteClipboard(base) }
    CompositionLocalProvider(LocalClipboard provides interceptor) { content() }
}

// Wraps the clipboard so selection copies inside [content] are written as rich plain + HTML clips.
@Composable
fun RichSelectionCopy(content: @Composable () -> Unit) {
    val base = LocalClipboard.current
    // Keyed on base for the same reason as the paste wrapper.
    val intercept = remember(base) { RichSelectionClipboard(base) }
    CompositionLocalProvider(LocalClipboard provides intercept) { content() }
}
