/*
 * Memory lookups appear in the chat as fold cards. MemoryReadPlate takes a receipt item and hands
 * FoldCard a one-line headline, a trailing ReceiptMark and an expanded body listing what was
 * found. The open flag lives per item key, so each receipt folds on its own and keeps that state
 * across recreation. plateIndent lines the body up past the card's icon, and memoryTone gives
 * every memory card the same fill.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Where the opened body of a memory plate starts: past the card's padding, icon and gap. */
internal val plateIndent: Dp = 38.dp

/** The fill that marks the memory's plates among the other cards. */
@Composable
internal fun memoryTone(): Color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.35f)

/** The state of a receipt at the end of its line: a spinner while it runs, a mark when it failed. */
@Composable
internal fun ReceiptMark(row: RowScope, r: Receipts.Receipt) {
    // Only Pending and Failed draw anything, so a finished receipt leaves the end of its line
    // empty.
    when (r.state) {
        Receipts.State.Pending -> CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
        Receipts.State.Failed -> Icon(Icons.Outlined.ErrorOutline, "Не получилось", Modifier.size(16.dp), LocalExtraColors.current.danger)
        else -> Unit
    }
}

/**
 * A look into the memory: its status folds to one line and opens to what was found, with when
 * each was written, and a link to the memory when [onOpenMemory] is set.
 */
@Composable
fun MemoryReadPlate(item: ChatItem.Receipt, onOpenMemory: (() -> Unit)?) {
    // Everything below reads from this one receipt, so the headline, the mark and the body always
    // agree on its state.
    val r = item.receipt
    // The key is the item's key, so a different receipt shown in this place starts folded instead
    // of inheriting the previous one's flag.
    var open by rememberSaveable(item.key) { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // A failure turns both the headline and the card's icon to the danger colour; every other
    // state stays muted.
    val tint = if (r.state == Receipts.State.Failed) LocalExtraColors.current.danger else muted
    // When the card is open, the headline may wrap to three lines instead of being cut to one.
    FoldCard(
        open = open,
        onToggle = { open = !open },
        icon = Icons.Outlined.ManageSearch,
        oneLine = {
            AppText(
                Receipts.headline(r),
                color = tint,
                style = MaterialTheme.typography.labelLarge,
                maxLines = if (open) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        color = tint,
        traceMark = { ReceiptMark(this, r) },
        tone = memoryTone(),
        expanded = {
            Column(
                modifier = Modifier.padding(start = plateIndent, end = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each found entry shows its text, which can be selected for copying, followed by
                // an optional line of details.
                r.found.forEach { f ->
                    SelectionContainer { AppText(f.text, style = MaterialTheme.typography.bodySmall) }
                    // Nulls are dropped before joining, and a time of zero or less counts as no
                    // time. For example, what "note" with atMs 0 gives "note", and both missing
                    // gives an empty string.
                    val line = listOfNotNull(f.what, f.atMs.takeIf { it > 0 }?.let { MessageTime.label(it) }).joinToString(" · ")
                    // An empty details line is skipped, so no blank gap appears under the entry.
                    if (line.isNotEmpty()) AppText(line, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                // The count quoted is the size of the list actually shown, not the number that
                // were found.
                if (r.more) AppText("Нашлось больше — показаны первые ${r.found.size}", color = muted, style = MaterialTheme.typography.labelSmall)
                // Receipts.doubt returns nullable text, and that text is drawn only when it is
                // present.
                Receipts.doubt(r)?.let { AppText(it, color = muted, style = MaterialTheme.typography.bodySmall) }
                // With no callback, the link is left out entirely rather than shown disabled.
                if (onOpenMemory != null) {
                    TextButton(onClick = onOpenMemory) { AppText("Открыть в Коннектоме") }
                }
            }
        },
    )
}
