package com.zenmerex.app.ui.memory

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

@Composable
private fun MemoryBlocksPageBody(
    scroll: ScrollState,
    machines: List<Any>,
    scope: CoroutineScope,
    client: HappierClient,
    error: MutableState<String?>,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    assistants: List<Assistants.Assistant>,
    computers: Int,
    onOpenMap: (String) -> Unit,
    sheet: MutableState<Boolean>,
    rules: MutableState<Boolean>,
) {
    SettingsPageColumn(scroll = scroll) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error notice sits above every state, so it can show together with the spinner or
            // the blocks.
            errorOf(error)?.let { Notice(it, isError = true) }

            val list = blocksOf(blocks)
            // Order matters: with no machines the empty notice wins even while blocks are still
            // null, so the spinner shows only once a machine exists. Blocks are then sorted by how
            // many assistants run on their machine, most first; the sort is stable, so ties keep
            // the incoming order.
            when {
                machines.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.Public,
                    title = "Общей памяти пока нет",
                    text = "Она появится, когда ассистенты начнут работать на «Памяти 2.0» — сама она включается со следующим запуском их чатов, на компьютере нужна новая версия ZenmeRex.",
                )
                // Null means not loaded yet; past this branch the list is non-null, so isEmpty()
                // needs no safe call.
                list == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                list.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.Public,
                    title = "Общей памяти пока нет",
                    text = "«Мой коннектом» — ваши люди, места и вещи, одни на всех ваших ассистентов. Он появится сам, когда на «Памяти 2.0» будет двое ассистентов; можно создать и сейчас.",
                    actionLabel = "Создать «Мой коннектом»",
                    onAction = remember(scope, client, machines) {
                        { createMachine(busy, client, machines, scope, round, error) }
                    },
                )
                else -> list.sortedByDescending { block ->
                    assistants.count { it.session.machineId == block.machineId }
                }.forEach { b ->
                    // Кто на нём читает — среди ассистентов именно этого компьютера.
                    val all = assistants.filter { it.session.machineId == b.machineId }
                    val readers = all.filter { a ->
                        val k = Assistants.avatarKey(a.session)
                        // An assistant without an avatar key is never counted as a reader, even
                        // when it runs on this machine.
                        k != null && b.readBy(k)
                    }
                    // The computer name is added only when there is more than one computer; with
                    // one, the title stands alone.
                    Group(
                        title = if (computers > 1) {
                            "«${b.title}» · ${computerOf(assistants, client, b)}"
                        } else {
                            "«${b.title}»"
                        },
                    ) {
                        blockSection(b, onOpenMap, client, all, readers, round, sheet)
                    }
                }
            }

            // Открывает правила доступа.
            if (!list.isNullOrEmpty()) {
                // Reached only with at least one block, so the button is hidden while loading and
                // when empty.
                val openRules = remember { { setRules(rules, true) } }
                TextButton(
                    onClick = openRules,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text("Как устроен общий доступ")
                }
            }
        }
    }
}
