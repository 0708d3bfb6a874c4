package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WrapText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.ExtraColors

internal fun LazyListScope.changesTabItems(
    status: HappierClient.ScmStatus,
    onOpen: (HappierClient.ScmEntry) -> Unit,
    extra: ExtraColors,
) {
    val entries = status.entries
    // Paths serve as lazy-list keys, so they must be unique within the list.
    items(entries, key = { it.path }) { e -> changesTabRow(e, onOpen, extra) }
}

/** Label of the button that toggles dot-files in the file list. */
@Composable
private fun RowScope.FilesTabHiddenToggleLabel(showHidden: MutableState<Boolean>) {
    AppText(if (showHidden.value) "Скрыть .*" else "Показать .*")
}

internal fun LazyListScope.filesTabItems(
    entries: MutableState<List<HappierClient.FsEntry>?>,
    showHidden: MutableState<Boolean>,
    path: MutableState<String>,
    onOpenFile: (String, Long) -> Unit,
) {
    // A null list, not yet loaded, renders as no rows.
    val raw = entries.value ?: emptyList()
    // Dot-files are hidden unless the toggle is on.
    val shown = raw.filter { showHidden.value || !it.name.startsWith(".") }
    items(shown, key = { it.path }) { e -> filesTabRow(e, path, onOpenFile) }
}

@Composable
private fun FileViewerWrapIcon(wrap: MutableState<Boolean>) {
    Icon(Icons.Outlined.WrapText, if (wrap.value) "Без переноса" else "Переносить строки")
}

/** Plain file lines get no highlight. */
@Composable
private fun fileViewerSegment(it: String): Pair<Color, Color?>? = null

@Composable
private fun diffLineColors(extra: ExtraColors, l: String): Pair<Color, Color?>? = when {
    // Order matters: "+++" and "---" file headers must be matched before the single "+" and "-"
    // rules, or they would be coloured as added or removed lines. Each result is a (background,
    // text colour) pair, where a null text colour keeps the default and a null result means no
    // highlight.
    l.startsWith("+++") || l.startsWith("---") || l.startsWith("diff ") || l.startsWith("index ") -> extra.muted.copy(alpha = 0.12f) to extra.muted
    l.startsWith("+") -> extra.success.copy(alpha = 0.12f) to null
    l.startsWith("-") -> extra.danger.copy(alpha = 0.12f) to null
    l.startsWith("@@") -> MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) to MaterialTheme.colorScheme.primary
    else -> null
}

/** Draw code lines as lazy items.
 */
internal fun LazyListScope.codeLinesItems(
    lines: List<String>, style: @Composable (String) -> Pair<Color, Color?>?, wrap: Boolean, numbered: Boolean, digits: Int,
) {
    // No key is given, so rows are tracked by position, and i also feeds the line number.
    itemsIndexed(lines) { i, l -> codeLinesRow(i, l, style, wrap, numbered, digits) }
}
