package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.UnderBars

@Composable
fun MemoryBlocksPage(
    client: HappierClient,
    onBack: () -> Unit,
    onOpenMap: (String) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // assistantsOf takes the client itself, so sessions and settings serve only as keys that
    // decide when the list is rebuilt.
    val assistants = remember(sessions, settings) { Connectome.assistantsOf(client) }
    // Блоки собираются с каждого компьютера, где есть помощник.
    val machines = remember(assistants) { assistants.mapNotNull { it.session.machineId }.distinct() }
    var blocks by remember { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping round re-polls every machine; the sheet and the editor below bump it when they
    // close.
    var round by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Шторка областей помощника для блока.
    var opening by remember { mutableStateOf<Triple<MemoryBlocks.Block, String?, String?>?>(null) }
    // Редактируемая область блока.
    var editing by remember { mutableStateOf<AreaEdit?>(null) }
    val scope = rememberCoroutineScope()
    // Листок блока: какой блок и что в нём показываем.
    var sheet by remember { mutableStateOf<Pair<MemoryBlocks.Block, String>?>(null) }
    // Диалог с объяснением.
    var rules by remember { mutableStateOf(false) }

    // Опрос всех компьютеров по очереди; сбой одного не мешает остальным.
    LaunchedEffect(machines, round) {
        // Machines are polled one after another, and runCatching keeps one machine's failure from
        // dropping the other machines' blocks. A change to machines or a bump of round cancels the
        // pass and starts it again.
        val results = machines.map { machine ->
            machine to runCatching { MemoryBlocks.list(client, machine) }
        }
        // Failed machines add nothing, so after any finished pass blocks is a list, never null.
        // With no machines at all it is empty and error is null.
        blocks = results.flatMap { (_, r) -> r.getOrNull().orEmpty() }
        // Показывается первая ошибка, которую MemoryBlocks.silent не считает штатной.
        error = results.firstNotNullOfOrNull { (machine, r) ->
            r.exceptionOrNull()?.takeIf { !MemoryBlocks.silent(client.machines.value[machine], it) }
                ?.let { machine to it }
        }?.let { (machine, e) ->
            val where = client.machines.value[machine]?.host ?: "компьютер"
            // A Connectome.Failed message is shown as it stands, and other errors go through
            // ErrorText with a fallback.
            val detail = (e as? Connectome.Failed)?.message ?: ErrorText.of(e, "компьютер не ответил")
            "«$where»: $detail"
        }
    }
    // Until the first pass finishes, blocks is null and is read here as empty.
    val mine = blocks ?: emptyList()
    // This counts only machines that returned at least one block. A machine that failed or has no
    // blocks is not counted, so the dialog can say fewer than machines.size.
    val computers = mine.map { it.machineId }.distinct().size
    val scroll = rememberScrollState()

    UnderBars(
        Modifier.fillMaxSize().statusBarsPadding(),
        top = { memoryBlocksTopBar(onBack) },
        content = { memoryBlocksBody(scroll, machines, scope, client, error, blocks, busy, round, assistants, computers, onOpenMap, sheet, rules) },
    )

    opening?.let { (b, key, name) ->
        AssistantAreasSheet(
            client,
            b,
            key,
            name,
            { opening = null; round++ },
            { updated -> blocks = blocks?.map { if (it.id == updated.id && it.machineId == updated.machineId) updated else it } },
        )
    }
    // Редактирование области
    editing?.let { edit ->
        AreaEditor(
            client = client,
            edit = edit,
            onSave = { area, _ -> editing = null; round++ },
        )
    }
    if (rules) {
        AlertDialog(
            onDismissRequest = { rules = false },
            title = { Text("Что такое воспоминание") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Отпечатки общие на все компьютеры и все папки — поиск и пометки идут по всему")
                    Text(
                        if (computers < 2)
                            "Карта в этом тёмном окне пуста, пока каждый компьютер не ответит. На одном пока что собрал все по очереди. Он показан"
                        else
                            "Компьютеров тут".plus(": ").plus(computers).plus(". Блок на каждом — правило разлито")
                    )
                    Text("Пометки и «что как уважать» — в блоке папки, где правило лежит. В самом блоке видно, чья это рука, когда, на каком компьютере и из какой папки упал след. Словарь и устойчивые вещи стоят межсобойной зоной — магнитом")
                    Text("Отдельно — «снимки» папок: на каких компьютерах есть эта папка и где лежит копия на карте. Они нужны для переносов по воздуху: каждый читает список у себя и забирает, чего не хватает — а не ждёт команду с главной")
                    Text("Что помощники узнают сами — на «Столы», в разделе «Столы». Ваши блоки и снимки туда не смотрят: у них свой кабинет")
                }
            },
            confirmButton = {
                TextButton(onClick = { rules = false }) { Text("Понятно") }
            },
        )
    }
    sheet?.let { (shown, what) ->
        // Свежая версия блока из текущего списка по machineId и id; если её нет —
        // тот блок, с которым листок открылся.
        val block = blocks?.firstOrNull { it.machineId == shown.machineId && it.id == shown.id } ?: shown
        // Все помощники с компьютера этого блока.
        val all = assistants.filter { it.session.machineId == block.machineId }

        AdaptiveSheet(
            onDismissRequest = { sheet = null },
        ) {
            sheetContent(what, block, all, scope, client, busy, round, error, sheet, editing, opening, this)
        }
    }
}
