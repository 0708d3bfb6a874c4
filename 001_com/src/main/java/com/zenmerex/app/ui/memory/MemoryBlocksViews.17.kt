package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// Puts the saved block in place of the one with the same machine and id.
private fun replaceBlock(blocks: MutableState<List<MemoryBlocks.Block>?>, saved: MemoryBlocks.Block) =
    writeBlocks(blocks, readBlocks(blocks)?.map { if (it.machineId == saved.machineId && it.id == saved.id) saved else it })

/**
 * Closes the editor and raises the round counter by one, so anything reading the round sees a new
 * value.
 */
private fun afterAreaChange(editing: MutableState<AreaEdit?>, round: MutableIntState, area: MemoryBlocks.Area, block: MemoryBlocks.Block) {
    setEditing(editing, null)
    writeRound(round, readRound(round) + 1)
}

@Composable
private fun rulesButton(rules: MutableState<Boolean>) =
    TextButton(onClick = { setRules(rules, false) }) { AppText("Правила") }

/**
 * The last sentence is added only when there is more than one computer.
 */
@Composable
private fun sharedNote(computers: Int) =
    AppText(
        if (computers > 1)
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте. У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."
        else
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте.",
    )

@Composable
private fun ColumnScope.readersSection(
    all: List<Assistants.Assistant>,
    b: MemoryBlocks.Block,
    scope: CoroutineScope,
    client: HappierClient,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String?>,
) {
    // Assistants whose session has no avatar key are dropped here, so they get no reader toggle
    // and are left out of both sets below.
    val keys = all.mapNotNull { Assistants.avatarKey(it.session) }
    val on = keys.filter { b.readBy(it) }.toSet()
    val shown = keys.toSet()
    // Toggles are disabled while busy is set.
    Readers(all = all, on = on, enabled = !isBusy(busy)) { key, yes ->
        act(scope, busy, round, error) {
            // Marking sends every shown key and unmarking sends only the keys already reading, so
            // the client gets the set that matches the action.
            if (yes) client.markMemoryBlockRead(b.machineId, b.id, key, shown)
            else client.unmarkMemoryBlockRead(b.machineId, b.id, key, on)
        }
    }
}

private fun editOwnArea(
    b: MemoryBlocks.Block,
    area: MemoryBlocks.OwnArea,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: MutableState<AreaEdit?>,
) {
    setSheet(sheet, null)
    setEditing(editing, AreaEdit(b, area))
}

private fun editBlockArea(
    b: MemoryBlocks.Block,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: MutableState<AreaEdit?>,
) {
    // A null area, unlike in editOwnArea, means the edit is not tied to one OwnArea.
    setSheet(sheet, null)
    setEditing(editing, AreaEdit(b, null))
}
