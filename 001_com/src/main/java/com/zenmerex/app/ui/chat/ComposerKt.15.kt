package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Drag callback of the composer handle; forwards each drag delta to onDrag.
private fun composerHandleDragDelta(onDrag: (Float) -> Unit): (Float) -> Unit = { onDrag(it) }

// Accessibility description of the composer's drag handle.
private fun SemanticsPropertyReceiver.composerHandleSemantics() {
    // Screen readers announce this text, since the drag handle has no visible label of its own.
    contentDescription = "Ручка поля ввода"
}

// Text edits behind the formatting toolbar, in toolbar order.
private val formattingActionEdits: List<(TextFieldValue) -> TextFieldValue> = listOf(
    { v -> MarkdownInput.toggle(v, MdFormat.Bold) },
    { v -> MarkdownInput.toggle(v, MdFormat.Italic) },
    { v -> MarkdownInput.toggle(v, MdFormat.Strike) },
    { v -> MarkdownInput.toggle(v, MdFormat.Code) },
    { v -> MarkdownInput.toggleLinePrefix(v, "# ") },
    { v -> MarkdownInput.toggleLinePrefix(v, "> ") },
    { v -> MarkdownInput.insertTable(v) },
)

// Text edits behind the keyboard formatting shortcuts.
private val formattingShortcutEdits: List<(TextFieldValue) -> TextFieldValue> = listOf(
    { v -> MarkdownInput.toggle(v, MdFormat.Bold) },
    { v -> MarkdownInput.toggle(v, MdFormat.Italic) },
    { v -> MarkdownInput.toggle(v, MdFormat.Strike) },
    { v -> MarkdownInput.toggle(v, MdFormat.Code) },
)

// Text button content of the formatting bubble.
@Composable
private fun RowScope.FormattingBubbleLabel(label: String) {
    // The visible text is also what accessibility services read, so no separate description is
    // set.
    AppText(label)
}

// Icon button content of the formatting bubble.
@Composable
private fun FormattingBubbleIcon(icon: ImageVector, label: String) {
    // The label doubles as the spoken name because an icon-only button has no visible text. The
    // fixed 20 dp overrides each vector's own size so icons stay uniform.
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp))
}
