/*
 * Saves the area, then finds it in the returned list. If enableFor is given, it reads the block
 * again and sends back its full open list with the area added. Each path that returns normally
 * ends in one onDone call.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

// Сохранить и, если задан enableFor, — сразу открыть ему сферу, чтобы
// появилась в его списке. Полный список открытых переотправляется — ничего не
// затираем.
internal class AreaEditorSaveAction(
    private val client: HappierClient,
    private val block: MemoryBlocks.Block,
    private val enableFor: String?,
    private val onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    private val name: MutableState<String>,
    private val id: MutableState<String?>,
    private val parts: MutableState<List<MemoryBlocks.Part>>,
) {
    suspend fun run() {
        val trimmed = (name.value).trim()
        val allowAll = MemoryBlocks.saveArea(client, block.machineId, block.id, id.value, trimmed, parts.value)
        // The id is checked first. A new area with a null id is matched by name, lowercased with
        // whitespace runs collapsed, for example "My  Area" to "my area".
        val area =
            (allowAll.areas.firstOrNull({
                (it.id == id.value)
            }) ?: allowAll.areas.firstOrNull({
                (it.name == trimmed.lowercase().replace(Regex("\\s+"), " "))
            }))
        if (area != null) {
            // Keeping the id lets a later save or delete target this area.
            id.value = area.id
        }
        if ((area == null || enableFor == null)) {
            onDone(area, null)
            return
        }
        // The block is re-listed so the open list reflects the current state, not the block held
        // at construction.
        val fresh = MemoryBlocks.list(client, block.machineId).firstOrNull({
            (it.id == block.id)
        })
        if ((fresh == null)) {
            onDone(area, null)
            return
        }
        // If the area is already open, nothing is written and the fresh block is returned.
        if ((fresh.openTo(enableFor).contains(area.id))) {
            onDone(area, fresh)
            return
        }
        // distinct keeps the existing order, for example [a, b] plus c gives [a, b, c].
        val next = (fresh.openTo(enableFor) + area.id).distinct()
        val back = MemoryBlocks.setOpen(client, block.machineId, block.id, enableFor, next)
        onDone(area, back)
    }
}
