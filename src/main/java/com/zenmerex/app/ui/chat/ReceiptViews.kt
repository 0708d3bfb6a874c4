/*
 * Renders one agent-action receipt in the chat as a card. Read receipts and task closings are
 * handed to their own plates before anything else is composed. Every other receipt becomes a
 * FoldCard: the folded row shows the status and subject, and the opened body lists the details and
 * links. The open flag is kept per item key with rememberSaveable. The memory link comes from the
 * caller, while the task link comes from the LocalOpenTask composition local.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddTask
import androidx.compose.material.icons.outlined.BookmarkAdded
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.tasks.LocalOpenTask
import com.zenmerex.app.ui.tasks.TaskEndPlate
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * A receipt of an agent action in the chat. Memory reads and task closings get
 * their own plates; every other receipt folds into a one-line status that opens
 * to the subject, facts, reasons, notes, doubts and links to memory or the task.
 */
@Composable
fun ReceiptCard(
    item: ChatItem.Receipt,
    // Opens the memory view; the link is shown only for memory receipts when set.
    onOpenMemory: (() -> Unit)? = null,
) {
    val r = item.receipt
    // The read check runs before the kind check, so a read receipt of any kind, TaskClose
    // included, goes to MemoryReadPlate. The early returns keep the fold card from composing for
    // these cases.
    if (r.read) {
        MemoryReadPlate(item, onOpenMemory)
        return
    }
    if (r.kind == Receipts.Kind.TaskClose) {
        TaskEndPlate(item)
        return
    }
    // This can be null. When it is, the task link at the bottom of the body is never shown.
    val openTask = LocalOpenTask.current
    // Keyed by item.key, so each receipt keeps its own open flag and a reused slot does not
    // inherit another receipt's state. Every card starts folded.
    var open by rememberSaveable(item.key) { mutableStateOf(false) }
    val extra = LocalExtraColors.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Failure is red, declared uncertainty (unconfirmed or downgraded) is amber.
    val tint = if (r.state == Receipts.State.Failed) extra.danger
    else if (r.unconfirmed || r.downgraded) extra.warning else muted
    // Any kind not listed gets AddTask. MemoryUndo and TaskNote share the History icon.
    val icon = when (r.kind) {
        Receipts.Kind.MemoryRecord -> Icons.Outlined.BookmarkAdded
        Receipts.Kind.MemoryNote, Receipts.Kind.MemoryNoteChange,
        Receipts.Kind.MemoryEdit -> Icons.Outlined.EditNote
        Receipts.Kind.MemoryUndo -> Icons.Outlined.History
        Receipts.Kind.TaskCreate, Receipts.Kind.TaskChange, Receipts.Kind.TaskClose ->
            Icons.Outlined.Casino
        Receipts.Kind.TaskNote -> Icons.Outlined.History
        else -> Icons.Outlined.AddTask
    }
    // Memory receipts share the memory plate's tone; others have none.
    val tone = if (r.memory) memoryTone() else null

    // The same tint colours both the status text and the card. Failed is checked first, so a
    // receipt that is both failed and downgraded shows the danger colour, not the warning colour.
    FoldCard(
        open = open,
        onToggle = { open = !open },
        icon = icon,
        oneLine = {
            Column {
                // The status may wrap to three lines when the card is open and is cut to one line
                // with an ellipsis when folded.
                AppText(
                    Receipts.status(r),
                    color = tint,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = if (open) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // While folded, the subject follows the status on one line.
                if (!open) {
                    // A null or blank subject adds no second line. Newlines are replaced with
                    // spaces, so "a\nb" shows as "a b" on a single line.
                    val intent = r.subject?.takeIf { it.isNotBlank() }
                    if (intent != null) {
                        AppText(
                            text = intent.replace('\n', ' '),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        },
        color = tint,
        traceMark = { ReceiptMark(this, r) },
        tone = tone,
        expanded = {
            Column(
                modifier = Modifier.padding(
                    start = if (tone != null) plateIndent else 40.dp,
                    end = 14.dp, bottom = 12.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // When open, the full subject keeps its line breaks and can be selected for
                // copying.
                r.subject?.takeIf { it.isNotBlank() }?.let {
                    SelectionContainer {
                        AppText(it, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Facts are skipped when null or blank.
                Receipts.facts(r)?.takeIf { it.isNotBlank() }?.let {
                    AppText(it, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                // The reason is drawn in the warning colour and is shown whenever it is non-null.
                // A blank reason is not filtered out here.
                Receipts.why(r)?.let {
                    AppText(
                        it,
                        color = extra.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The note is hidden for downgraded receipts.
                r.note?.takeIf { !r.downgraded }?.let {
                    // Reached only when a note exists and the receipt is not downgraded.
                    AppText(
                        it,
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The doubt is shown whenever it is non-null, in the muted colour.
                Receipts.doubt(r)?.let {
                    AppText(
                        it,
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Both conditions must hold: a receipt that is not a memory receipt gets no memory
                // button even when a callback is passed.
                if (r.memory && onOpenMemory != null) {
                    TextButton(onClick = onOpenMemory) {
                        AppText("если захочешь — посмотреть что есть")
                    }
                }
                // A finished task shows its completion condition.
                r.task?.takeIf { r.state == Receipts.State.Done }?.let { c ->
                    c.doneWhen?.let {
                        // Shown only when the receipt has a task, its state is Done and the task
                        // has a doneWhen value. If any of these is missing, nothing is drawn.
                        AppText(
                            "Готово, когда: $it",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Link to the task by id, falling back to its label.
                val taskRef = r.task?.id ?: r.task?.label
                // The button needs both a reference and a handler. The handler gets the task id,
                // or the label when the id is null. A receipt without a task yields no reference,
                // so no button appears.
                if (taskRef != null && openTask != null) {
                    TextButton(onClick = { openTask(taskRef) }) {
                        AppText("посмотреть задание в картотеке")
                    }
                }
            }
        },
    )
}
