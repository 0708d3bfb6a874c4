package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet

// The area editor sheet, which loads the areas of a block and keeps its form state.
@Composable
fun AreaEditor(
    client: HappierClient, edit: AreaEdit, enableFor: String? = null,
    onDone: (MemoryBlocks.Area, MemoryBlocks.Block) -> Unit,
) {
    val block = edit.block
    val loaded = remember { mutableStateOf<MemoryBlocks.Areas?>(null) }
    val name = remember {
        // Only the first character is upper-cased, e.g. "kitchen area" shows as "Kitchen area";
        // without an area the given name or an empty string is used.
        mutableStateOf(edit.area?.name?.replaceFirstChar { it.uppercase() } ?: edit.name.orEmpty())
    }
    val parts = remember { mutableStateOf(edit.start) }
    val id = remember { mutableStateOf<String?>(null) }

    val query = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<String?>(null) }
    val previewOf = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf(setOf<String>()) }
    val lens = remember { mutableStateOf("about") }
    val lensPicked = remember { mutableStateOf(setOf<String>()) }
    // The assistants lookup reruns only when the machine changes, not on every recomposition.
    val assistants = remember(block.machineId) { assistantsOn(client, block.machineId) }
    val assistantName: (String) -> String = remember(assistants) {
        { folder -> assistantNameFor(assistants, folder) }
    }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on machine and block id, so the areas reload when either changes; a failed load leaves
    // loaded null.
    LaunchedEffect(block.machineId, block.id) {
        // When no loaded area matches the edited area's id, id stays null and parts keep
        // edit.start.
        runCatching { MemoryBlocks.areas(client, block.machineId, block.id) }.onSuccess { had ->
            loaded.value = had
            had.areas.find { it.id == edit.area?.id }?.let { mine ->
                id.value = mine.id
                parts.value = mine.parts
            }
        }.onFailure { e ->
            // a connectome failure already carries a message fit to show
            error.value = e.message?.takeIf { e is Connectome.Failed } ?: ErrorText.of(e, "компьютер не ответил")
        }
    }

    AdaptiveSheet(onDismiss = { closeSheet(onDone, busy) }, dragging = busy.value) {
        editorContent(
            edit = edit, name = name, error = error, parts = parts, busy = busy,
            loaded = loaded, scope = scope, client = client, block = block,
            query = query, preview = preview, previewOf = previewOf, picked = picked,
            assistantName = assistantName, lens = lens, lensPicked = lensPicked,
            onDone = onDone, enableFor = enableFor, id = id, column = this,
        )
    }
}
