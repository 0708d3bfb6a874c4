package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet

private const val BLOCK_RULES =
    "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше " +
        "ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его " +
        "как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают " +
        "сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте."

private const val PERSONAL = "личное"

private const val AREAS_RULE =
    "Ассистент видит воспоминание, если открыты все его темы или оно в открытой ему вашей " +
        "области. Здоровье, деньги, отношения и где вы — закрыты, пока вы их не откроете: " +
        "воспоминание с такой закрытой темой не видно никогда."

// Footer text for each memory lens, keyed by lens id.
private val LENS_FOOTER = mapOf(
    "about" to "Память сама сгруппировала воспоминания по смыслу.",
    "who" to "О ком воспоминание — люди из ваших карточек.",
    "project" to "К какому проекту оно относится.",
    "when" to "Когда это было — по месяцам.",
    "source" to "Откуда оно: от какого ассистента или из какого архива.",
)

private const val READERS = "readers"

private const val SEES = "sees"

private const val AREAS = "areas"

/**
 * Sheet with the areas the block opens to one assistant. While an area is being edited,
 * the area editor is shown instead of the sheet.
 */
@Composable
fun AssistantAreasSheet(
    client: HappierClient,
    block: MemoryBlocks.Block,
    key: String,
    name: String,
    onDismiss: () -> Unit,
    onChanged: (MemoryBlocks.Block) -> Unit = {},
) {
    // Keyed by machine and block id, so a different block starts a fresh copy, while a newer
    // instance of the same block keeps this one and does not overwrite edits saved here.
    val b = remember(block.machineId, block.id) { mutableStateOf(block) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<AreaEdit?>(null) }
    val scope = rememberCoroutineScope()
    // Read from the local copy rather than the parameter, so the list follows saves made in this
    // sheet.
    val open = b.value.openTo(key)

    // The sheet and the editor never show together. The block copy, busy flag and error are
    // remembered here, above the sheet, so they survive while the sheet is hidden for the editor.
    if (editing.value == null) {
        AdaptiveSheet(
            remember(onDismiss) { { dismissSheet(onDismiss, busy) } },
            busy.value,
        ) { assistantAreasSheetContent(name, b, error, open, onChanged, scope, client, key, busy, editing) }
    }

    // The save callback is remembered against the block state and onChanged.
    editing.value?.let { edit ->
        val onSaved = remember(b, onChanged) { { area: MemoryBlocks.Area, saved: MemoryBlocks.Block -> areaSaved(editing, onChanged, b, area, saved) } }
        AreaEditor(client, edit, key, onSaved)
    }
}

private const val PER_COMPUTER =
    "У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."
