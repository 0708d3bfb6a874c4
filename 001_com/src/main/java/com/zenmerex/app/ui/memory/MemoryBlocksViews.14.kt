package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextBlock
import kotlinx.coroutines.CoroutineScope

// Dismisses the share sheet unless a send is still running.
private fun dismissIfIdle(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!isBusy(busy)) onDismiss()
}

@Composable
private fun EntityCardDetails(
    card: Connectome.Card.Entity,
    columnScope: ColumnScope,
) {
    if (card.summary.isNotBlank()) {
        TextBlock(card.summary, MaterialTheme.colorScheme.onSurface)
    }
    card.props.forEachIndexed { i, (k, v) ->
        if (i > 0 || card.summary.isNotBlank()) RowDivider()
        InfoRow(k, v)
    }
    // Only when neither summary nor props would render, the name and aliases fill the card, e.g.
    // "Anna, Ann".
    if (card.summary.isBlank() && card.props.isEmpty()) {
        InfoRow("Имя", listOf(card.name).plus(card.aliases).joinToString(", "))
    }
}

@Composable
private fun BlockChoices(
    list: List<MemoryBlocks.Block>,
    chosen: MutableState<String>,
    readers: MutableState<Set<String>>,
    columnScope: ColumnScope,
) {
    // With no blocks, a single preselected placeholder row is shown and tapping it does nothing.
    if (list.isEmpty()) {
        ChoiceRow(
            "«Мой коннектом» — новая общая память", "Появится на этом компьютере",
            true, Icons.Outlined.Public,
        ) {}
    }
    list.forEachIndexed { i, b ->
        if (i > 0) RowDivider(true)
        ChoiceRow(
            "«${b.title}»", "${b.entities} ${Connectome3d.engrams(b.entities)}",
            b.id == getChosen(chosen), Icons.Outlined.Public,
        ) {
            setChosen(chosen, b.id)
            // Switching blocks passes null for readers, so earlier picks don't carry over to the
            // new block.
            setReaders(readers, null)
        }
    }
}

@Composable
private fun ReaderChoices(
    assistants: List<Assistants.Assistant>,
    on: Set<String>,
    busy: MutableState<Boolean>,
    readers: MutableState<Set<String>>,
    columnScope: ColumnScope,
) {
    Readers(
        all = assistants,
        on = on,
        enabled = !isBusy(busy),
        onChange = { key, yes -> setReaders(readers, if (yes) on + key else on - key) },
    )
}

// Sends the block, falling back to the card's sensitive items when nothing was confirmed yet.
private fun sendShare(
    card: Connectome.Card.Entity,
    needs: MutableState<List<String>?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    on: Set<String>,
    assistants: List<Assistants.Assistant>,
    block: MemoryBlocks.Block,
    client: HappierClient,
    spot: ConnectomeSpot,
    blocks: MutableState<List<MemoryBlocks.Block>>,
    chosen: MutableState<String>,
    readers: MutableState<Set<String>>,
    onShared: (Any?, Any?) -> Unit,
) {
    // Only null falls back; an empty confirmed list is sent as is.
    val kept = getNeeds(needs) ?: card.sensitive
    shareSheetSend(
        scope, busy, error, on, assistants, block, client, spot, card, blocks, chosen, readers,
        onShared, needs, kept,
    )
}

@Composable
private fun SendButtonLabel(
    sensitive: List<String>,
    buttonScope: RowScope,
) {
    AppText(
        if (sensitive.isEmpty()) "Отправить" else "Всё равно отправить",
    )
}
