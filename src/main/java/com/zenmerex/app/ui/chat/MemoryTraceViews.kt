/*
 * Renders a collapsible chat card about the memory context handed to the assistant, showing a
 * headline from MemoryTraces.headline that wraps to three lines when open and is cut to one when
 * folded. Expanding it shows ContextBody, which reports working-set changes since the previous
 * submission and then lists each context part with its token count. The view mode decides which
 * parts show their text, and a non-null callback adds a button for opening Memory.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

/**
 * Карточка прозрачности памяти: сворачиваемая FoldCard с заголовком о переданном AI
 * контексте; в раскрытом виде — дельта рабочего набора и части контекста.
 */
@Composable
fun MemoryTraceCard(
    item: ChatItem.MemoryTrace,
    t: MemoryTraces.Context,
    view: MemoryTraces.View,
    /** «Открыть Память ›» — при null кнопка не показывается. */
    onOpenMemory: (() -> Unit)? = null,
) {
    // Fold state is keyed by item.key, so each trace keeps its own open flag across recomposition
    // and saved-state restore, and a new key starts folded.
    var open by rememberSaveable(item.key) { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    FoldCard(
        expanded = open,
        onToggle = { open = !open },
        icon = Icons.Outlined.Psychology,
        label = {
            AppText(
                text = MemoryTraces.headline(t, view),
                color = muted, style = MaterialTheme.typography.labelLarge,
                maxLines = if (open) 3 else 1, overflow = TextOverflow.Ellipsis,
            )
        },
    ) {
        Column(
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ContextBody(t, view)
            if (onOpenMemory != null) {
                TextButton(onClick = onOpenMemory) { AppText("Открыть Память ›") }
            }
        }
    }
}

@Composable
private fun ContextBody(t: MemoryTraces.Context, view: MemoryTraces.View) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Дельта набора: что пришло/ушло с прошлой подачи этого чата.
    if (t.changes != null) {
        AppText(
            text = when {
                // A nullable first flag counts only when exactly true, and it is tested before
                // emptiness, so a first appearance with an empty change list still reads as first.
                t.first == true -> "Рабочий набор — впервые в этом чате"
                t.changes.isEmpty() -> "Рабочий набор — без изменений с прошлой подачи"
                else -> "Рабочий набор — что пришло и ушло с прошлой подачи"
            },
            color = muted, style = MaterialTheme.typography.labelMedium,
        )
        // The diff box appears only when setDiffText yields text, and it starts expanded.
        MemoryTraces.setDiffText(t)?.let { DiffBox(it, openDefault = true) }
    }
    // In Full view every part shows title and text; otherwise reminder shows both, workingSet is
    // skipped and the rest get only a title, e.g. parts workingSet, reminder, notes give the
    // reminder text plus a bare notes title.
    t.parts.forEach { p ->
        val openDefault = view == MemoryTraces.View.Full || p.id == "reminder"
        // В кратком виде часть рабочего набора не выводится.
        if (!openDefault && p.id == "workingSet") return@forEach
        AppText(
            "${MemoryTraces.partTitle(p.id)} · ${MemoryTraces.tokensText(p.tokens)}",
            color = muted, style = MaterialTheme.typography.labelMedium,
        )
        if (openDefault) {
            CodeBox(p.text, openDefault = true)
        }
    }
}
