/*
 * Builds the shared-memory screens from MemoryBlocks calls. A page polls every machine that has
 * assistants for its blocks. A share sheet plants an entity card into a block, a sheet sets which
 * topics and areas a block opens to one assistant, and an editor assembles an area from ready
 * themes, meaning searches and lens islands. Each screen keeps its state in remembered
 * MutableState objects and passes them to small getter/setter helpers and content functions. Async
 * work launches on a remembered scope with a busy flag raised; page actions bump a round counter
 * that reruns the page's poll.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.UnderBars
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.assistants.AssistantGroups
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.DisposableEffect
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.sideways
import com.zenmerex.app.core.text.ruPlural
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Public
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.TextBlock
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Visibility
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PageBar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.navigationBarsPadding
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.SettingsPageColumn
import kotlin.Triple
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.Hint
import androidx.compose.foundation.layout.width
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Explains to the user how the shared connectome fills and which kinds of items reach it only by
 * the user's decision; the same wording appears inline in the share sheet hint and in sharedNote.
 */
private const val BLOCK_RULES =
    "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше " +
        "ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его " +
        "как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают " +
        "сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте."

/**
 * Tag for personal items; the share sheet compares against the same literal, both to drop it from
 * the warning list and to choose the personal notice.
 */
private const val PERSONAL = "личное"

/**
 * Footer of the topics group in the assistant areas sheet, stating the visibility rule that the
 * switches below it control.
 */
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

/**
 * Sheet-kind key for the readers list; BlockDetails puts the same literal into the page's sheet
 * pair, and MemoryBlocksSheetContent switches on it.
 */
private const val READERS = "readers"

/**
 * Sheet-kind key for the per-assistant visibility overview; MemoryBlocksSheetContent has no branch
 * of its own for it, so it reaches the else branch.
 */
private const val SEES = "sees"

/**
 * Sheet-kind key for the user's own areas list, matched by MemoryBlocksSheetContent.
 */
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
    // Local copy of the block, recreated only when the machine or block id changes, so a parent
    // that passes a refreshed copy with the same ids does not overwrite it; saves and areaSaved
    // replace it directly, so the sheet shows the server's answer at once.
    val b = remember(block.machineId, block.id) { mutableStateOf(block) }
    // Raised while a save runs; it disables every switch and the create row, and dismissIfIdle
    // ignores dismiss requests while it is up.
    val busy = remember { mutableStateOf(false) }
    // Message from the last failed save, shown as a notice at the top; each new save clears it
    // first.
    val error = remember { mutableStateOf<String?>(null) }
    // Non-null while an area is being edited; the sheet is then not composed, so only the editor
    // is on screen.
    val editing = remember { mutableStateOf<AreaEdit?>(null) }
    val scope = rememberCoroutineScope()
    // Areas currently open to this assistant, read from the local block on each recomposition;
    // every switch builds its new list from this value.
    val open = b.value.openTo(key)

    // Only one of the two sheets is composed; closing the editor through areaSaved sets editing
    // back to null, and this branch shows the sheet again with the possibly updated block.
    if (editing.value == null) {
        // The dismiss lambda is remembered per onDismiss so the sheet gets a stable callback;
        // busy.value is passed on so the sheet knows a save is running.
        AdaptiveSheet(
            remember(onDismiss) { { dismissIfIdle(onDismiss, busy) } },
            busy.value,
        ) { assistantAreasSheetContent(name, b, error, open, onChanged, scope, client, key, busy, editing) }
    }

    // The save callback is remembered against the block state and onChanged.
    editing.value?.let { edit ->
        val onSaved = remember(b, onChanged) { { area: MemoryBlocks.Area?, saved: MemoryBlocks.Block? -> areaSaved(editing, onChanged, b, area, saved) } }
        // The assistant key goes in as enableFor, and the editor hands it to its save action
        // together with the new area.
        AreaEditor(client, edit, key, onSaved)
    }
}

/**
 * Extra sentence that sharedNote appends when blocks come from more than one computer.
 */
private const val PER_COMPUTER =
    "У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."

// The area editor sheet, which loads the areas of a block and keeps its form state.
@Composable
fun AreaEditor(
    client: HappierClient, edit: AreaEdit, enableFor: String? = null,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
) {
    // The block whose areas are edited; the load effect and every editor call use its machineId
    // and id.
    val block = edit.block
    // Null until the block's areas arrive; while null and no error is set, the content shows a
    // spinner instead of the search, theme and lens groups.
    val loaded = remember { mutableStateOf<MemoryBlocks.Areas?>(null) }
    // Starting name, computed once: the existing area's name with its first letter upper-cased
    // (for example "домашнее" becomes "Домашнее"), else edit.name, else an empty string, which
    // keeps Save disabled.
    val name = remember {
        mutableStateOf(edit.area?.name?.replaceFirstChar { it.uppercase() } ?: edit.name.orEmpty())
    }
    // Parts that make up the area; starts from edit.start and is replaced by the server's parts
    // once the edited area is found among the loaded ones.
    val parts = remember { mutableStateOf(edit.start) }
    // Null means a new area: the Delete button stays hidden and saving creates one. It is set only
    // when the loaded areas contain the edited area's id.
    val id = remember { mutableStateOf<String?>(null) }

    // Text typed into the meaning search field.
    val query = remember { mutableStateOf("") }
    // Result of the last meaning search; AreaSearchRow clears it on every edit of the query, so
    // islands found for old text cannot be added under new text.
    val preview = remember { mutableStateOf<MemoryBlocks.Preview?>(null) }
    // The exact trimmed text the preview was fetched for; the added query part carries this text,
    // not the live field.
    val previewOf = remember { mutableStateOf("") }
    // Ids of the preview's islands the user switched on; it is reset on each new search and after
    // the part is added.
    val picked = remember { mutableStateOf(setOf<String>()) }
    // Current lens; it starts on "about", which is also the key whose footer is used when a lens
    // has none.
    val lens = remember { mutableStateOf("about") }
    // Island ids picked under the current lens; switching lens empties it.
    val lensPicked = remember { mutableStateOf(setOf<String>()) }
    // Assistants running on the block's machine, looked up once per machine id and used only to
    // turn folder keys into names.
    val assistants = remember(block.machineId) { assistantsOn(client, block.machineId) }
    // Maps a folder to the name of the assistant whose avatar key ends in that folder, or returns
    // the folder itself; it is remembered so island rows get a stable function.
    val assistantName: (String) -> String = remember(assistants) {
        { folder -> assistantNameFor(assistants, folder) }
    }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed by the block's ids, so the load reruns only when the editor is pointed at another
    // block.
    LaunchedEffect(block.machineId, block.id) {
        // On failure, loaded stays null and the error replaces the spinner, so the search, theme
        // and lens groups do not appear for this block.
        runCatching { MemoryBlocks.areas(client, block.machineId, block.id) }.onSuccess { had ->
            loaded.value = had
            // When the edited area exists on the server, its id and stored parts replace the
            // starting values; for a new area no match is expected, and id stays null.
            had.areas.find { it.id == edit.area?.id }?.let { mine ->
                id.value = mine.id
                parts.value = mine.parts
            }
        }.onFailure { e ->
            // a connectome failure already carries a message fit to show
            error.value = e.message?.takeIf { e is Connectome.Failed } ?: ErrorText.of(e, "компьютер не ответил")
        }
    }

    // closeSheet ignores dismiss requests while a call runs; otherwise dismissing reports
    // onDone(null, null), the same as Cancel.
    AdaptiveSheet({ closeSheet(onDone, busy) }, busy.value) {
        // All form state objects are passed down so that the content and the click helpers write
        // the same states this function holds.
        areaEditorContent(
            edit, name, error, parts, busy,
            loaded, scope, client, block,
            query, preview, previewOf, picked,
            assistantName, lens, lensPicked,
            onDone, enableFor, id,
        )
    }
}

/** Assistants whose session runs on [machineId]. */
private fun assistantsOn(connectome: HappierClient, machineId: String): List<Assistants.Assistant> =
    Connectome.assistantsOf(connectome)
        .filter { it.session.machineId == machineId }

// ─────────────────────────────────────────────────────────────────────────────
// ① Читатели — one switch row per assistant
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Readers(
    participants: List<Assistants.Assistant>,
    reads: Set<String>,
    enabled: Boolean,
    onToggle: (String, Boolean) -> Unit,
) {
    // The divider is placed by list position, before the avatar-key check.
    participants.forEachIndexed { index, participant ->
        if (index > 0) RowDivider(true)
        // Assistants without an avatar key get no row.
        val member = Assistants.avatarKey(participant.session) ?: return@forEachIndexed
        // The assistant reads the block when its avatar key is in reads; the toggle reports the
        // key and the new value, and the caller builds the new set.
        val read = member in reads
        // Subtitle and check mark both follow read, so the row text always matches the switch.
        SwitchRow(
            title = participant.name,
            subtitle = if (read) "читает" else "не читает",
            checked = read,
            enabled = enabled,
            onCheckedChange = { on -> onToggle(member, on) },
        )
    }
}

// ── ШТОРКА ПОДАРКА ──────────────────────────────────────────────────────
// «Поделиться с ассистентом»: ты передаёшь карту. Шторка грузит блоки
// один раз на компьютер и потом только выбирает по id.

/** Шторка подарка: куда передать карточку и кому из ассистентов вселить. */
@Composable
internal fun ShareSheet(
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    onDismiss: () -> Unit,
) {
    // null = ещё грузим: отдавать нечего не имея списка, но и показать «пусто»
    // до ответа — врать. Считаем «давал ли ответ», а не «непустой ли».
    val blocksState = remember { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var blocks by blocksState
    val chosenState = remember { mutableStateOf<String?>(null) }
    var chosen by chosenState
    // null = читатели ещё не решены: берём из блока. Набор задал ты — не
    // трогаем.
    val readersState = remember { mutableStateOf<Set<String>?>(null) }
    var readers by readersState
    // null = реестр чувствительности не ответил; тогда берём теги карты.
    val needsState = remember { mutableStateOf<List<String>?>(null) }
    var needs by needsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    // Assistants of the target machine; their avatar keys are the candidate readers, and the
    // readers group shows only when this list is non-empty.
    val assistants = remember(spot.machineId) { assistantsOn(client, spot.machineId) }

    // Keyed by machine: the block list and the sensitivity answer are fetched once per machine,
    // and picking a block afterwards is only a local id change.
    LaunchedEffect(spot.machineId) {
        // The sensitivity lookup below starts only after this list call has finished, successfully
        // or not.
        runCatching { MemoryBlocks.list(client, spot.machineId) }
            .onSuccess {
                // An empty list is a real answer: the "Куда" group then offers the new block, and
                // sending creates it.
                blocks = it
                // Preselects the block with the most readers; maxByOrNull keeps the first of equal
                // maxima and gives null for an empty list. Example: blocks with 2 and 5 readers
                // preselect the second.
                chosen = it.maxByOrNull { b -> b.readers.size }?.id
            }
            .onFailure {
                // The list stays null, so the send button stays disabled and nothing can be planted
                // without a loaded list; the error shown in its place ends the loading spinner.
                blocks = null
                // Connectome failures keep their own message; anything else is turned into text by
                // ErrorText with a fallback.
                error = (it as? Connectome.Failed)?.message
                    ?: ErrorText.of(it, "компьютер не ответил")
            }
        // Ошибка реестра — не отказ: needs остаётся null, и берутся теги карты.
        needs = runCatching { MemoryBlocks.needs(client, spot.machineId, spot.key, card.id) }.getOrNull()
    }
    // Sensitive areas to warn about: the registry answer, or the card's tags when the registry
    // gave none, minus the personal tag. Example: ["здоровье", "личное"] yields ["здоровье"], a
    // warning and the "Всё равно отправить" label.
    val needed = (needs ?: card.sensitive).filter { it != "личное" }
    // The chosen block from the loaded list; null while loading, when no block exists, or when
    // nothing is chosen.
    val current = blocks?.firstOrNull { it.id == chosen }
    // Effective readers: the user's draft first; else every on-machine assistant whose key already
    // reads the chosen block; with no block at all, only the sharing assistant's own key. Example:
    // no blocks loaded gives {spot.key}.
    val readerSet = readers
        ?: current?.let { b -> assistants.mapNotNull { Assistants.avatarKey(it.session) }.filter(b::readBy).toSet() }
        ?: setOf(spot.key)
    // Dismiss does nothing while a send runs, so the sheet cannot close in the middle of the
    // create, readers and share chain.
    val dismiss = remember(onDismiss) { { if (!busy) onDismiss() } }

    // busy is passed to the sheet so it knows a send is in progress.
    AdaptiveSheet(dismiss, busy) {
        // The state objects themselves, not their values, are passed down, so the send chain can
        // write the list, the choice, the drafts and the needs while it runs.
        ShareSheetLambda24(card, assistants, needed, blocksState, chosenState, readersState, readerSet, busyState, needsState, errorState, onDismiss, scope, current, client, spot, onShared)
    }
}

/**
 * Page of all shared blocks. It gathers them from every machine that runs an assistant, reloads
 * whenever round changes, and hosts the readers, visibility and areas sheets, the assistant areas
 * sheet, the area editor and the rules dialog.
 */
@Composable
fun MemoryBlocksPage(
    client: HappierClient,
    onBack: () -> Unit,
    onOpenMap: (String) -> Unit,
) {
    // Sessions and settings are collected only to serve as remember keys, so the assistant list is
    // rebuilt whenever either flow emits.
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Connectome.assistantsOf reads the client directly; the two keys are what make it rerun.
    val assistants = remember(sessions, settings) { Connectome.assistantsOf(client) }
    // Блоки собираются с каждого компьютера, где есть помощник.
    val machines = remember(assistants) { assistants.mapNotNull { it.session.machineId }.distinct() }
    // Null until the first poll finishes, which shows the spinner; after that it holds the blocks
    // of every machine that answered.
    val blocksState = remember { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var blocks by blocksState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Reload counter. act, the assistant areas sheet and the area editor increment it, and each
    // change relaunches the poll effect.
    val roundState = remember { mutableIntStateOf(0) }
    var round by roundState
    // One busy flag for all page actions (readers toggles, create, sheet rows), so only one of
    // them runs at a time.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Шторка областей помощника для блока.
    val openingState = remember { mutableStateOf<Triple<MemoryBlocks.Block, String, String>?>(null) }
    var opening by openingState
    // Редактируемая область блока.
    val editingState = remember { mutableStateOf<AreaEdit?>(null) }
    var editing by editingState
    // Scope for act and for sheet actions; their coroutines are tied to this page's composition.
    val scope = rememberCoroutineScope()
    // Листок блока: какой блок и что в нём показываем.
    val sheetState = remember { mutableStateOf<Pair<MemoryBlocks.Block, String>?>(null) }
    var sheet by sheetState
    // Диалог с объяснением.
    val rulesState = remember { mutableStateOf(false) }
    var rules by rulesState

    // Опрос всех компьютеров по очереди; сбой одного не мешает остальным.
    LaunchedEffect(machines, round) {
        // Machines are asked one after another inside a single effect; each result is kept with
        // its machine id, so a failure can be reported with its host.
        val results = machines.map { machine ->
            machine to runCatching { MemoryBlocks.list(client, machine) }
        }
        // The whole list is replaced with the blocks of the machines that answered; failed
        // machines contribute nothing. Example: A answers 2 blocks and B fails, so the list holds
        // A's 2 blocks.
        blocks = results.flatMap { (_, r) -> r.getOrNull().orEmpty() }
        // Показывается первая ошибка, которую MemoryBlocks.silent не считает штатной.
        error = results.firstNotNullOfOrNull { (machine, r) ->
            r.exceptionOrNull()?.takeIf { !MemoryBlocks.silent(client.machines.value[machine], it) }
                ?.let { machine to it }
        }?.let { (machine, e) ->
            val where = client.machines.value[machine]?.host ?: "компьютер"
            // Example of the shown text: a failing host "work" gives «work»: followed by the
            // detail. An unknown machine is called "компьютер". When no failure counts, error
            // becomes null and clears the previous message.
            val detail = (e as? Connectome.Failed)?.message ?: ErrorText.of(e, "компьютер не ответил")
            "«$where»: $detail"
        }
    }
    // Empty while loading, so the computer count below starts at zero.
    val mine = blocks ?: emptyList()
    // Counts distinct machines among the loaded blocks, not among the polled ones. At 2 or more,
    // group titles gain the computer name and the rules dialog switches its second line.
    val computers = mine.map { it.machineId }.distinct().size
    val scroll = rememberScrollState()

    // The body receives the state holders, so its actions write the same blocks, busy, round and
    // error that this page reads.
    UnderBars(
        Modifier.fillMaxSize().statusBarsPadding(),
        top = { memoryBlocksTopBar(onBack) },
        content = { MemoryBlocksPageBody(scroll, machines, scope, client, errorState, blocksState, busyState, roundState, assistants, computers, onOpenMap, sheetState, rulesState) },
    )

    // Saves patch the block in place by machine and id, so the page updates before any reload;
    // closing the sheet clears it and bumps round to re-poll.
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
            onDone = { area, _ -> editing = null; round++ },
        )
    }
    // The rules dialog is closed by dismissal or by the confirm button, and both set rules back to
    // false.
    if (rules) {
        AlertDialog(
            onDismissRequest = { rules = false },
            title = { Text("Что такое воспоминание") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Отпечатки общие на все компьютеры и все папки — поиск и пометки идут по всему")
                    // Below two computers the one-machine text is shown; otherwise the count is
                    // spliced in. Example: computers = 3 gives "Компьютеров тут: 3. …".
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
    // The sheet stays open across reloads because it refers to the block by machine and id rather
    // than holding a fixed copy.
    sheet?.let { (shown, what) ->
        // Свежая версия блока из текущего списка по machineId и id; если её нет —
        // тот блок, с которым листок открылся.
        val block = blocks?.firstOrNull { it.machineId == shown.machineId && it.id == shown.id } ?: shown
        // Все помощники с компьютера этого блока.
        val all = assistants.filter { it.session.machineId == block.machineId }

        // Dismissing only clears the sheet pair; nothing is reloaded.
        AdaptiveSheet(
            onDismissRequest = { sheet = null },
        ) {
            // The sheet content also gets the editing and opening holders, so its rows can close
            // it and open the editor or the assistant areas sheet.
            MemoryBlocksSheetContent(what, block, all, scope, client, busyState, roundState, errorState, sheetState, editingState, openingState, this)
        }
    }
}

// State of the assistant areas sheet: the block being edited, the busy flag, the error text and the area being edited.

private fun assistantAreasBlock(blockState: MutableState<MemoryBlocks.Block>): MemoryBlocks.Block =
    blockState.value

/**
 * Sets the sheet's local block copy; both a successful save and a closing editor that reports a
 * saved block go through here.
 */
private fun setAssistantAreasBlock(blockState: MutableState<MemoryBlocks.Block>, block: MemoryBlocks.Block) {
    blockState.value = block
}

/**
 * Read by the switches' enabled flags and by dismissIfIdle.
 */
private fun assistantAreasBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

/**
 * Raised at the start of assistantAreasSave and lowered after its call ends.
 */
private fun setAssistantAreasBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

/**
 * Read by the sheet to show its error notice.
 */
private fun assistantAreasError(errorState: MutableState<String?>): String? = errorState.value

/**
 * Cleared before each save and set from a failed one.
 */
private fun setAssistantAreasError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

/**
 * Reads which area is being edited; the sheet function checks the state directly.
 */
private fun assistantAreasEditing(editingState: MutableState<AreaEdit?>): AreaEdit? = editingState.value

/**
 * Writing a non-null value swaps the sheet for the editor; writing null brings the sheet back.
 */
private fun setAssistantAreasEditing(editingState: MutableState<AreaEdit?>, edit: AreaEdit?) {
    editingState.value = edit
}

/**
 * Saves the assistant's open areas. A list equal to [MemoryBlocks.DEFAULT_OPEN] is sent as null;
 * on success the saved block replaces the current one and is handed to [onChanged].
 */
private fun assistantAreasSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: HappierClient,
    key: String,
    blockState: MutableState<MemoryBlocks.Block>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    open: List<String>
) {
    // Busy goes up before the coroutine starts, so every switch is disabled on the next frame and
    // no second save can begin meanwhile.
    setAssistantAreasBusy(busyState, true)
    // A fresh attempt hides the previous failure message.
    setAssistantAreasError(errorState, null)
    // The save runs on the sheet's scope, and the result is written back through the same state
    // holders.
    scope.launch {
        // Any failure of setOpen, including a non-Connectome one, ends in the error text rather
        // than escaping the coroutine.
        runCatching {
            // The list is compared to DEFAULT_OPEN as a set, ignoring order and duplicates, and
            // sent as null when equal. Example: DEFAULT_OPEN [a, b] and open [b, a] send null.
            MemoryBlocks.setOpen(
                client,
                assistantAreasBlock(blockState).machineId,
                assistantAreasBlock(blockState).id,
                key,
                open.takeIf { it.toSet() != MemoryBlocks.DEFAULT_OPEN.toSet() }
            )
        }.onSuccess { saved ->
            setAssistantAreasBlock(blockState, saved)
            // The parent is told only after the local copy is replaced, so both show the same
            // saved block.
            onChanged(saved)
        }.onFailure { e ->
            // Connectome failures carry a message meant for the user; anything else goes through ErrorText.
            setAssistantAreasError(
                errorState,
                e.message?.takeIf { e is Connectome.Failed } ?: ErrorText.of(e, "не сохранилось")
            )
        }
        // Runs after both the success and the failure branch, re-enabling the switches.
        setAssistantAreasBusy(busyState, false)
    }
}

/** Turns one area on or off and saves the resulting list. */
private fun assistantAreasSwitch(
    open: List<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: HappierClient,
    key: String,
    blockState: MutableState<MemoryBlocks.Block>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    area: String,
    yes: Boolean
) {
    // Switching on appends the area and drops duplicates; switching off removes it. Example: open
    // [x], area y on gives [x, y]; then y off gives [x].
    assistantAreasSave(
        scope, busyState, errorState, client, key, blockState, onChanged,
        if (yes) (open + area).distinct() else open - area
    )
}

// State of the area editor.

private fun areaEditorLoaded(loadedState: MutableState<MemoryBlocks.Areas?>): MemoryBlocks.Areas? = loadedState.value

/**
 * Written once the editor's load effect gets the block's areas.
 */
private fun setAreaEditorLoaded(loadedState: MutableState<MemoryBlocks.Areas?>, areas: MemoryBlocks.Areas?) {
    loadedState.value = areas
}

/**
 * Reads the name field's current text.
 */
internal fun areaEditorName(nameState: MutableState<String>): String = nameState.value

/**
 * onNameChanged writes through here after cutting the text to 40 characters.
 */
private fun setAreaEditorName(nameState: MutableState<String>, name: String) {
    nameState.value = name
}

/**
 * Reads the parts list; Save is enabled only when it is non-empty.
 */
internal fun areaEditorParts(partsState: MutableState<List<MemoryBlocks.Part>>): List<MemoryBlocks.Part> =
    partsState.value

/**
 * Replaces the whole parts list.
 */
private fun setAreaEditorParts(partsState: MutableState<List<MemoryBlocks.Part>>, parts: List<MemoryBlocks.Part>) {
    partsState.value = parts
}

/**
 * Reads the area id; this overload takes a non-null String state.
 */
internal fun areaEditorId(idState: MutableState<String>): String = idState.value

/**
 * Writes the area id.
 */
internal fun setAreaEditorId(idState: MutableState<String>, id: String) {
    idState.value = id
}

/**
 * Reads the search query.
 */
internal fun areaEditorQuery(queryState: MutableState<String>): String = queryState.value

/**
 * Writes the search query.
 */
private fun setAreaEditorQuery(queryState: MutableState<String>, query: String) {
    queryState.value = query
}

/**
 * Reads the current meaning-search preview.
 */
private fun areaEditorPreview(previewState: MutableState<MemoryBlocks.Preview?>): MemoryBlocks.Preview? =
    previewState.value

/**
 * Internal setter for the preview, open to other code in the module that writes the editor's
 * search result.
 */
internal fun setAreaEditorPreview(previewState: MutableState<MemoryBlocks.Preview?>, preview: MemoryBlocks.Preview?) {
    previewState.value = preview
}

/**
 * Reads the text the preview was fetched for.
 */
private fun areaEditorPreviewOf(previewOfState: MutableState<String?>): String? = previewOfState.value

/**
 * Internal setter for the text the preview belongs to.
 */
internal fun setAreaEditorPreviewOf(previewOfState: MutableState<String?>, previewOf: String?) {
    previewOfState.value = previewOf
}

/**
 * Reads the picked island ids of the preview.
 */
private fun areaEditorPicked(pickedState: MutableState<Set<String>>): Set<String> = pickedState.value

/**
 * Internal setter for the picked island ids.
 */
internal fun setAreaEditorPicked(pickedState: MutableState<Set<String>>, picked: Set<String>) {
    pickedState.value = picked
}

/**
 * Reads the current lens; lensFooterKey uses it to pick the group footer.
 */
private fun areaEditorLens(lensState: MutableState<String>): String = lensState.value

/**
 * Writes the current lens.
 */
private fun setAreaEditorLens(lensState: MutableState<String>, lens: String) {
    lensState.value = lens
}

/**
 * Reads the island ids picked under the current lens.
 */
private fun areaEditorLensPicked(lensPickedState: MutableState<Set<String>>): Set<String> = lensPickedState.value

/**
 * Writes the island ids picked under the current lens.
 */
private fun setAreaEditorLensPicked(lensPickedState: MutableState<Set<String>>, lensPicked: Set<String>) {
    lensPickedState.value = lensPicked
}

/**
 * Reads the editor's error text.
 */
private fun areaEditorError(errorState: MutableState<String?>): String? = errorState.value

/**
 * Internal setter for the editor's error, open to other code in the module.
 */
internal fun setAreaEditorError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

/**
 * closeSheet reads it so that dismissing does nothing while a call runs.
 */
private fun areaEditorBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

/** Whether an action of the memory pages is running (the editor, the readers, the sync). */
private fun isBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

/**
 * Writes the editor's busy flag.
 */
private fun setAreaEditorBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

/**
 * Reads the sessions map from its collected state.
 */
private fun memoryBlocksPageLambda0(sessions: State<Map<String, SessionInfo>>) = sessions.value

/**
 * Reads the account settings object from its collected state.
 */
private fun memoryBlocksPageLambda1(settings: State<JsonObject>) = settings.value

/**
 * Reads a non-null block list state.
 */
private fun memoryBlocksPageLambda5(blocks: MutableState<List<MemoryBlocks.Block>>) = blocks.value

/**
 * Replaces the block list held in the given state.
 */
private fun memoryBlocksPageLambda6(blocks: MutableState<List<MemoryBlocks.Block>>, list: List<MemoryBlocks.Block>) {
    blocks.value = list
}

/**
 * Reads the page error.
 */
private fun memoryBlocksPageLambda8(error: MutableState<String?>) = error.value

/**
 * Поделиться карточкой [card] через блок памяти: если блока ещё нет, он создаётся,
 * затем на сервере выставляются его читатели, и только после этого идёт раздача.
 */
private fun shareSheetSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    on: Set<String>,
    assistants: List<Assistants.Assistant>,
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    chosen: MutableState<String?>,
    readers: MutableState<Set<String>?>,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    needs: MutableState<List<String>?>,
    confirm: List<String>,
) {
    // Busy disables Cancel and swaps the send button for a spinner until the whole chain finishes.
    setShareSheetBusy(busy, true)
    // A new attempt clears the previous failure message.
    setShareSheetError(error, null)
    scope.launch {
        runCatching {
            // Ключи ассистентов, которые сейчас видны в списке.
            val shown = assistants.mapNotNull { Assistants.avatarKey(it.session) }.toSet()
            // With no chosen block one is created under a fixed title, then added to the list,
            // selected, and given the current readers as its draft. If a later step fails, the
            // sheet already shows the new block and the readers the user saw.
            val b = block ?: run {
                val created = MemoryBlocks.create(client, spot.machineId, "\u041c\u043e\u0439 \u043a\u043e\u043d\u043d\u0435\u043a\u0442\u043e\u043c")
                setShareSheetBlocks(blocks, shareSheetBlocks(blocks).orEmpty() + created)
                setShareSheetChosen(chosen, created.id)
                setShareSheetReaders(readers, on)
                created
            }
            // Readers are saved before sharing, built by b.readersWith from the chosen keys and
            // the keys shown. The returned block replaces the list entry with the same id, and all
            // entries here come from one machine.
            val updated = MemoryBlocks.setReaders(
                client, spot.machineId, b.id, b.readersWith(on, shown)
            )
                .also { frozen ->
                setShareSheetBlocks(blocks, shareSheetBlocks(blocks).orEmpty().map { if (it.id == frozen.id) frozen else it })
                // Читатели сохранены на сервере — локальный черновик больше не нужен.
                setShareSheetReaders(readers, null)
            }
            // Sharing happens only after the readers are saved; the confirm list names the
            // sensitive areas the user has accepted.
            updated to MemoryBlocks.share(
                client, spot.machineId, b.id, spot.key, card.id, confirm
            )
        }.onSuccess { (b, r) ->
            when (r) {
                is MemoryBlocks.Shared.Done -> onShared(b, r)
                // Сервер просит подтвердить раздачу перечисленных чувствительных областей.
                is MemoryBlocks.Shared.Sensitive -> setShareSheetNeeds(needs, r.areas)
            }
        }.onFailure { e ->
            setShareSheetError(error, e.message?.takeIf { e is Connectome.Failed }
                                                ?: ErrorText.of(e, "\u043d\u0435 отправилось"))
        }
        // Lowered after success, a sensitivity request or a failure, so a second press can confirm
        // the areas the server named.
        setShareSheetBusy(busy, false)
    }
}

// This file is an excerpt of the class MemoryBlocksViewsKt. It holds the memory page's state
// accessors, the action runner that launches a suspend task, and the assistant areas sheet.
// Members of the class used here and declared in other parts:
//   private fun assistantAreasBlock(delegate: MutableState<MemoryBlocks.Block>): MemoryBlocks.Block
//   private fun assistantAreasBusy(delegate: MutableState<Boolean>): Boolean
//   private fun setAssistantAreasEditing(delegate: MutableState<AreaEdit?>, edit: AreaEdit)
//   private fun computerOfName(client: HappierClient, id: String): String
//   private fun switch(open: List<String>, scope: CoroutineScope, busy: MutableState<Boolean>,
//           error: MutableState<String?>, client: HappierClient, key: String,
//           b: MutableState<MemoryBlocks.Block>, onChanged: (MemoryBlocks.Block) -> Unit, area: String, on: Boolean)

private fun setError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * Reads the reload counter.
 */
private fun getRound(round: MutableIntState) = round.intValue

/**
 * Writes the reload counter; each new value relaunches the page's poll effect.
 */
private fun setRound(round: MutableIntState, value: Int) { round.intValue = value }

/**
 * Reads the page's busy flag.
 */
private fun getBusy(busy: MutableState<Boolean>) = busy.value

/**
 * Writes the page's busy flag.
 */
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/**
 * Reads the triple of the assistant areas sheet.
 */
private fun getOpening(opening: MutableState<Triple<MemoryBlocks.Block, String, String>?>) = opening.value

/**
 * Writes or clears the triple of the assistant areas sheet.
 */
private fun setOpening(opening: MutableState<Triple<MemoryBlocks.Block, String, String>?>, value: Triple<MemoryBlocks.Block, String, String>?) { opening.value = value }

/**
 * Reads the area being edited.
 */
private fun getEditing(editing: MutableState<AreaEdit?>) = editing.value

/**
 * Writes or clears the area being edited; non-null shows the AreaEditor.
 */
private fun setEditing(editing: MutableState<AreaEdit?>, value: AreaEdit?) { editing.value = value }

/**
 * Reads the page sheet's block and kind.
 */
private fun getSheet(sheet: MutableState<Pair<MemoryBlocks.Block, String>?>) = sheet.value

/**
 * Writes or clears the page sheet's block and kind.
 */
private fun setSheet(sheet: MutableState<Pair<MemoryBlocks.Block, String>?>, value: Pair<MemoryBlocks.Block, String>?) { sheet.value = value }

/**
 * Reads the rules dialog flag.
 */
private fun getRules(rules: MutableState<Boolean>) = rules.value

/**
 * Writes the rules dialog flag.
 */
private fun setRules(rules: MutableState<Boolean>, value: Boolean) { rules.value = value }

/**
 * Выполняет [what] в [scope], пока [busy] поднят. Успех увеличивает [round],
 * отказ пишется в [error].
 */
private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String?>,
    what: suspend () -> Unit,
) {
    // Raised before launching, so every control bound to busy is disabled on the next frame.
    busy.value = true
    // The error is not cleared here; after a success the round bump makes the poll rewrite error
    // from its own results.
    scope.launch {
        try {
            // The page does not reload after a failed action, because round is bumped only when
            // what returns normally.
            what()
            // Incrementing round relaunches the page's LaunchedEffect, which re-polls every
            // machine and refreshes any open sheet's block.
            setRound(round, getRound(round) + 1)
        } catch (e: Throwable) {
            // Сообщение Connectome.Failed показываем как есть, остальное — через ErrorText.
            val shown = when {
                // The non-null check comes first, so the !! cannot throw; a Connectome failure
                // without a message goes through ErrorText.
                e.message != null && e is Connectome.Failed -> e.message!!
                else -> ErrorText.of(e, "не сохранилось")
            }
            setError(error, shown)
        }
        // Lowered after both the success and the failure path.
        setBusy(busy, false)
    }
}

/** Название компьютера, к которому относится блок. */
private fun computerOf(
    machines: List<Assistants.Assistant>,
    dashboard: HappierClient,
    b: MemoryBlocks.Block,
): String = AssistantGroups.machineTitle(b.machineId, { computerHost(dashboard, it) }, machines)

/** Пустой обработчик изменения блока. */
private fun noBlockAction(@Suppress("UNUSED_PARAMETER") b: MemoryBlocks.Block) {}

/** Закрыть лист, если ничего не выполняется. */
private fun dismissIfIdle(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Dismiss requests are ignored while a save of the assistant areas sheet runs.
    if (!assistantAreasBusy(busy)) onDismiss()
}

/**
 * Adapter for topic switches: the area name itself goes into the assistant's open list.
 */
private fun onAreaToggled(
    area: String, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, b: MutableState<MemoryBlocks.Block>, blockKey: String,
    onChanged: (MemoryBlocks.Block) -> Unit, on: Boolean,
) = assistantAreasSwitch(open, scope, busy, error, dashboard, blockKey, b, onChanged, area, on)

/** Переключатели областей блока, кроме sensitive. */
@Composable
private fun ColumnScope.areaRows(
    b: MutableState<MemoryBlocks.Block>, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, blockKey: String, onChanged: (MemoryBlocks.Block) -> Unit,
) = assistantAreasBlock(b).areas.filter { it !in assistantAreasBlock(b).sensitive }.forEachIndexed { i, area ->
    if (i > 0) RowDivider(true)
    // Первая буква названия — заглавная.
    val gn = MemoryBlocks.areaTitle(area).let { s ->
        if (s.isNotEmpty()) s[0].toString().uppercase() + s.substring(1) else s
    }
    // Sensitive topics are filtered out, because the Чувствительное group lists them with open and
    // closed subtitles. The title's first letter is upper-cased, e.g. "проекты" becomes "Проекты".
    SwitchRow(
        title = gn,
        subtitle = null,
        checked = area in open,
        enabled = !assistantAreasBusy(busy),
        onCheckedChange = remember(
            scope,
            dashboard,
            b,
            blockKey,
            onChanged,
            open,
            area,
        ) { { on: Boolean ->
            onAreaToggled(area, open, scope, busy, error, dashboard, b, blockKey, onChanged, on)
        } },
    )
}

/**
 * Own areas are switched by their id, so the open list holds own-area ids alongside topic names.
 */
private fun onOwnAreaToggled(
    area: MemoryBlocks.OwnArea, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, b: MutableState<MemoryBlocks.Block>, blockKey: String,
    onChanged: (MemoryBlocks.Block) -> Unit, on: Boolean,
) = assistantAreasSwitch(open, scope, busy, error, dashboard, blockKey, b, onChanged, area.id, on)

/** Открыть редактор области для текущего блока. */
private fun openNewArea(
    b: MutableState<MemoryBlocks.Block>, editing: MutableState<AreaEdit?>,
) { setAssistantAreasEditing(editing, AreaEdit(assistantAreasBlock(b), null)) }

/** The area chooser — horizontally scrollable. */
@Composable
private fun areaChips(
    areas: MemoryBlocks.Areas,
    parts: MutableState<List<MemoryBlocks.Part>>,
    busy: MutableState<Boolean>,
) {
    // A ScrollState for the sideways chip row, despite the parameter name.
    val scope = rememberScrollState()
    Row(
        Modifier.sideways(scope).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per ready theme; ready themes exist only after the block's areas have loaded.
        for (a in areas.ready) {
            // Picked state is found by equality with a freshly built Ready part, so a chip counts
            // as picked when an equal part is in the list, wherever it came from.
            val part = MemoryBlocks.Part.Ready(a)
            // Recomputed on each recomposition from the shared parts state, so removing the part
            // under "Из чего она собрана" also unselects the chip.
            val picked = part in parts.value
            AppChip(
                selected = picked,
                onClick = remember(part) {
                    {
                        // The lambda rereads parts.value on click, so remembering it per part does
                        // not capture a stale list.
                        parts.value = if (part in parts.value) parts.value - part else parts.value + part
                    }
                },
                label = { AppText(a) },
                enabled = !busy.value,
            )
        }
    }
}

/**
 * Shows a lens's title as given by MemoryBlocks.lensTitle.
 */
@Composable
private fun lensTitleText(l: String) {
    // MemoryBlocks supplies the title for the lens id.
    AppText(MemoryBlocks.lensTitle(l))
}

/**
 * Adds or removes one island id from the lens picks.
 */
private fun onLensToggled(
    i: MemoryBlocks.Island,
    lensPicked: MutableState<Set<String>>,
    yes: Boolean,
) {
    // Example: picks {a} and island b switched on give {a, b}; then a off gives {b}.
    lensPicked.value = if (yes) lensPicked.value + i.id else lensPicked.value - i.id
}

/** Lens chips of the area editor, the islands of the chosen lens and the action that adds the picked ones. */
@Composable
private fun ColumnScope.AreaLensPicker(
    areas: MemoryBlocks.Areas,
    lenses: List<String>,
    lens: MutableState<String>,
    lensPicked: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    assistantName: (String) -> String,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    // Lens chips scroll sideways so any number of lenses fits one row.
    Row(
        Modifier.sideways(rememberScrollState()).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips show the raw lens id; only lenses passed in by the caller, those with islands,
        // appear.
        lenses.forEach { l ->
            AppChip(
                l == lens.value,
                {
                    // Switching to another lens drops the islands picked under the old one.
                    if (l != lens.value) {
                        // Only a change of lens resets anything; tapping the current chip keeps
                        // the picks.
                        lens.value = l
                        // Island ids belong to one lens, so picks from the old lens are dropped
                        // rather than carried over.
                        lensPicked.value = emptySet()
                    }
                },
                { Text(l) },
                enabled = !busy.value,
            )
        }
    }
    (areas.lenses[lens.value] ?: emptyList()).forEach { i ->
        RowDivider(true)
        // One switch per island of the current lens; the detail is the island size followed by the
        // plural form ruPlural picks from the three given by that size.
        SwitchRow(
            areaEditorIslandWords(assistantName, i),
            "${i.size} " + ruPlural(
                i.size,
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435",
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0439",
            ),
            i.id in lensPicked.value,
            enabled = !busy.value,
            onChange = { yes ->
                lensPicked.value = if (yes) lensPicked.value + i.id else lensPicked.value - i.id
            },
        )
    }
    // The add row appears only once at least one island is picked; its title ends with the pick
    // count.
    if (lensPicked.value.isNotEmpty()) {
        // All picks go into a single Lens part with the current lens, then the picks clear.
        // Example: islands i1 and i2 under "who" give Part.Lens([i1, i2], "who").
        ActionRow(
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043e\u0441\u0442\u0440\u043e\u0432\u043a\u0438: " + lensPicked.value.size,
            Icons.Outlined.Add,
            enabled = !busy.value,
            onClick = {
                parts.value = parts.value + MemoryBlocks.Part.Lens(lensPicked.value.toList(), lens.value)
                lensPicked.value = emptySet()
            },
        )
    }
}

/** Подписи группы «Островки» по островку; "about" — подпись по умолчанию. */
/** Содержимое листа редактора области: заголовок, имя, группы и кнопки действий. */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.areaEditorContent(
    edit: AreaEdit,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    partsState: MutableState<List<MemoryBlocks.Part>>,
    busyState: MutableState<Boolean>,
    loadedState: MutableState<MemoryBlocks.Areas?>,
    scope: CoroutineScope,
    client: HappierClient,
    block: MemoryBlocks.Block,
    queryState: MutableState<String>,
    previewState: MutableState<MemoryBlocks.Preview?>,
    previewOfState: MutableState<String>,
    pickedState: MutableState<Set<String>>,
    assistantName: (String) -> String,
    lensState: MutableState<String>,
    lensPickedState: MutableState<Set<String>>,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    enableFor: String?,
    idState: MutableState<String?>,
) {
    // Read once per composition of the content; null keeps the load-dependent groups hidden.
    val loaded = loadedAreas(loadedState)
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An existing area's title follows the name field as it is edited and falls back to the
        // stored name while the field is blank.
        val title = if (edit.area == null) "Новая область"
        else "Область «${areaNameText(nameState).ifBlank { edit.area.name }}»"
        // The title sits at the top of the scrolling column, above the error notice and the name
        // field.
        AppText(title, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

        // Errors from loading, searching, saving or deleting all appear here.
        errorText(errorState)?.let { Notice(it, true) }

        // Edits pass through onNameChanged, which keeps at most 40 characters.
        AppTextField(
            areaNameText(nameState),
            { onNameChanged(nameState, it) },
            Modifier.fillMaxWidth(),
            label = { Text("Имя области") },
            singleLine = true,
        )

        // Из чего собрана область
        Group("Из чего она собрана", "Воспоминание попадает в область, если подходит хотя бы под одно.") {
            // The current parts with their remove buttons, shown even before the areas load.
            sourceGroupContent(partsState, busyState, this)
        }

        // Пока области не загружены и нет ошибки — индикатор загрузки
        if (loaded == null && errorText(errorState) == null) {
            // The spinner hides as soon as an error is set, so a failed load shows the notice and
            // no groups.
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        // Search, themes and lenses need the loaded areas, so all three appear together only after
        // a successful load.
        loaded?.let { areas ->
            Group("По смыслу", "Найдёт воспоминания, близкие по смыслу, — можно оставить не все островки.") {
                meaningGroupContent(
                    scope, client, block, queryState, previewState, busyState, errorState,
                    previewOfState, pickedState,
                    assistantName = assistantName, partsState = partsState, columnScope = this,
                )
            }

            // Ready theme chips; picking one adds a Ready part to the same list shown above.
            Group("Готовые темы") {
                themesGroupContent(areas, partsState, busyState, this)
            }

            // Островки — только те, для которых что-то нашлось.
            val lenses = MemoryBlocks.LENSES.filter { areas.lenses[it].orEmpty().isNotEmpty() }
            // With no lens having islands the whole Островки group is left out.
            if (lenses.isNotEmpty()) {
                // Footer for the current lens; a lens with no entry in LENS_FOOTER gets the
                // "about" text.
                val lensKey = lensFooterKey(lensState)
                // getValue fails only if the "about" entry is missing, and LENS_FOOTER in this
                // file defines it.
                Group(
                    "Островки",
                    LENS_FOOTER[lensKey] ?: LENS_FOOTER.getValue("about"),
                ) {
                    // The picker writes into the same parts state as the other groups.
                    lensesGroupContent(
                        areas, lenses, lensState, lensPickedState, busyState, assistantName,
                        partsState,
                        this,
                    )
                }
            }
        }

        // Action row: an optional Delete on the left, then a spacer pushing Cancel and Save to the
        // right.
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Delete is offered only for an area found on the server during load.
            if (areaIdText(idState) != null) {
                TextButton(
                    onClick = { deleteAreaClicked(client, block, onDone, idState, scope, busyState, errorState) },
                    enabled = !isBusy(busyState),
                ) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            }
            Spacer(Modifier.weight(1f))
            // Cancel reports no area and no block; AssistantAreasSheet then only closes the
            // editor, and the page closes it and bumps round.
            TextButton(onClick = { onDone(null, null) }, enabled = !isBusy(busyState)) { Text("Отмена") }
            // Save needs an idle editor, a non-blank name and at least one part.
            Button(
                onClick = {
                    saveAreaClicked(client, block, enableFor, onDone, nameState, idState, partsState, scope, busyState, errorState)
                },
                enabled = !isBusy(busyState) && areaNameText(nameState).isNotBlank() && partsList(partsState).isNotEmpty(),
            ) { Text("Сохранить") }
        }
    }
}

// Dismisses the share sheet unless a send is still running.
@Composable
private fun EntityCardDetails(
    card: Connectome.Card.Entity,
    columnScope: ColumnScope,
) {
    // The summary comes first, when present.
    if (card.summary.isNotBlank()) {
        TextBlock(card.summary, MaterialTheme.colorScheme.onSurface)
    }
    // A divider goes before each property except the first one when there is no summary, so no row
    // starts with a line.
    card.props.forEachIndexed { i, (k, v) ->
        if (i > 0 || card.summary.isNotBlank()) RowDivider()
        InfoRow(k, v)
    }
    // With neither summary nor properties, one row lists the name and its aliases. Example: name X
    // with aliases Y and Z gives "X, Y, Z".
    if (card.summary.isBlank() && card.props.isEmpty()) {
        InfoRow("Имя", listOf(card.name).plus(card.aliases).joinToString(", "))
    }
}

/**
 * Target choice list. With no blocks, a single row announces the block that sending will create;
 * it is always shown selected and does nothing when tapped.
 */
@Composable
private fun BlockChoices(
    list: List<MemoryBlocks.Block>,
    chosen: MutableState<String?>,
    readers: MutableState<Set<String>?>,
    columnScope: ColumnScope,
) {
    if (list.isEmpty()) {
        ChoiceRow(
            "«Мой коннектом» — новая общая память", "Появится на этом компьютере",
            true, Icons.Outlined.Public,
        ) {}
    }
    // Each loaded block is a choice row with a divider between rows.
    list.forEachIndexed { i, b ->
        if (i > 0) RowDivider(true)
        // The subtitle is the entity count followed by Connectome3d.engrams of that count; the row
        // is selected when its id is the chosen one.
        ChoiceRow(
            "«${b.title}»", "${b.entities} ${Connectome3d.engrams(b.entities)}",
            b.id == shareSheetChosen(chosen), Icons.Outlined.Public,
        ) {
            // Choosing a block stores only its id; the list itself is not refetched.
            setShareSheetChosen(chosen, b.id)
            // The reader draft is cleared, so the effective readers are recomputed from the newly
            // chosen block's own readers.
            setShareSheetReaders(readers, null)
        }
    }
}

/**
 * Reader switches for the share sheet; every change writes a full draft set.
 */
@Composable
private fun ReaderChoices(
    assistants: List<Assistants.Assistant>,
    on: Set<String>,
    busy: MutableState<Boolean>,
    readers: MutableState<Set<String>?>,
    columnScope: ColumnScope,
) {
    // The first toggle freezes the currently derived readers plus the change as the draft, which
    // later block reads no longer override.
    Readers(
        assistants,
        on,
        !isBusy(busy),
        { key, yes -> setShareSheetReaders(readers, if (yes) on + key else on - key) },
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
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    chosen: MutableState<String?>,
    readers: MutableState<Set<String>?>,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
) {
    // The confirm list is the server's last sensitivity answer, or the card's own tags; unlike the
    // warning list, it keeps the personal tag.
    val kept = shareSheetNeeds(needs) ?: card.sensitive
    // The full state holders are passed on so the send chain can update the list, the choice, the
    // drafts and the needs.
    shareSheetSend(
        scope, busy, error, on, assistants, block, client, spot, card, blocks, chosen, readers,
        onShared, needs, kept,
    )
}

/**
 * Label of the send button, which depends on whether a sensitivity warning is showing.
 */
@Composable
private fun SendButtonLabel(
    sensitive: List<String>,
    buttonScope: RowScope,
) {
    // The label switches to "Всё равно отправить" whenever the sensitivity warning is showing.
    AppText(
        if (sensitive.isEmpty()) "Отправить" else "Всё равно отправить",
    )
}

// --- Screens ----------------------------------------------------------------

@Composable
private fun memoryBlocksTopBar(back: () -> Unit) =
  PageBar(title = "Общая память", onBack = back, gap = true)

/** Details for one shared block, expanded in place. */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.BlockDetails(
  b: MemoryBlocks.Block,
  onOpenMap: (String) -> Unit,
  client: HappierClient,
  all: List<Assistants.Assistant>,
  readers: List<Assistants.Assistant>,
  round: MutableIntState,
  sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
) {
  // Opens the map by the block's key; remembered per block so the row's callback stays stable.
  val openMap = remember(onOpenMap, b) { { onOpenMap(b.key) } }
  // The subtitle shows the block's entity count followed by Connectome3d.engrams of that count.
  NavRow("Открыть на карте", "${b.entities} ${Connectome3d.engrams(b.entities)}", Icons.Outlined.Hub, onClick = openMap)
  RowDivider(true)
  // A suspend rename handed to EditValueRow; renameMemoryBlock also gets round so the page can
  // reload after the rename.
  val rename = remember<suspend (String) -> Unit>(client, b) { { t -> renameMemoryBlock(client, b, round, t) } }
  // Returns a message when the name is invalid, null when it is accepted. Example: blank is
  // rejected, 81 characters is rejected, 80 is accepted.
  val nameCheck = remember { { s: String -> if (s.isBlank()) "Назовите общую память" else if (s.length > 80) "Не длиннее 80 знаков" else null } }
  EditValueRow("Название", b.title, onSave = rename, icon = Icons.Outlined.Edit, validate = nameCheck)
  // The readers row appears only when the block's machine runs assistants; its trailing text is
  // "readers of total", e.g. "2 из 3".
  if (all.isNotEmpty()) {
    RowDivider(true)
    // Opens the page sheet on this block with the readers kind.
    NavRow("Кто читает", icon = Icons.Outlined.Groups, trailing = "${readers.size} из ${all.size}", onClick = remember(b) { { setSheet(sheet, b to "readers") } })
  }
  // The visibility overview is offered only when at least one assistant reads the block.
  if (readers.isNotEmpty()) {
    RowDivider(true)
    // Opens the page sheet on this block with the visibility kind.
    NavRow("Что видит каждый", icon = Icons.Outlined.Visibility, trailing = readers.size.toString(), onClick = remember(b) { { setSheet(sheet, b to "sees") } })
  }
  RowDivider(true)
  val own = b.own
  // "Нет" when the block has no own areas; otherwise their names with upper-cased first letters,
  // joined by commas.
  val scope = if (own.isEmpty()) "Нет" else own.joinToString(", ") { a -> a.name.replaceFirstChar { it.uppercase() } }
  // Opens the page sheet on this block with the areas kind, where areas are listed and created.
  NavRow("Ваши области", icon = Icons.Outlined.Category, trailing = scope, onClick = remember(b) { { setSheet(sheet, b to "areas") } })
}

@Composable
private fun MemoryBlocksPageBody(
    scroll: ScrollState,
    machines: List<String>,
    scope: CoroutineScope,
    client: HappierClient,
    error: MutableState<String?>,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    assistants: List<Assistants.Assistant>,
    computers: Int,
    onOpenMap: (String) -> Unit,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    rules: MutableState<Boolean>,
) {
    // The page body scrolls as one column; the poll error sits above every state.
    SettingsPageColumn(scroll = scroll) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The first non-silent polling error or a failed action message.
            errorOf(error)?.let { Notice(it, isError = true) }

            // Null before the first poll ends, which shows the spinner branch.
            val list = blocksOf(blocks)
            // Branch order matters: no machines at all wins over loading, so the page does not
            // spin forever when nothing can be polled.
            when {
                machines.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.Public,
                    title = "Общей памяти пока нет",
                    text = "Она появится, когда ассистенты начнут работать на «Памяти 2.0» — сама она включается со следующим запуском их чатов, на компьютере нужна новая версия ZenmeRex.",
                )
                list == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                // An empty list after polling offers the create action instead of blocks.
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
                    // Only assistants with an avatar key can count as readers; the rest still
                    // count toward the total.
                    val readers = all.filter { a ->
                        val k = Assistants.avatarKey(a.session)
                        k != null && b.readBy(k)
                    }
                    // The computer name is added only when the loaded blocks span more than one
                    // machine.
                    Group(
                        title = if (computers > 1) {
                            "«${b.title}» · ${computerOf(assistants, client, b)}"
                        } else {
                            "«${b.title}»"
                        },
                    ) {
                        // The details get the page's round and sheet holders, so rename and the
                        // sheet rows act on page state.
                        BlockDetails(b, onOpenMap, client, all, readers, round, sheet)
                    }
                }
            }

            // Открывает правила доступа.
            if (!list.isNullOrEmpty()) {
                // Remembered without keys; it only sets the rules flag to true.
                val openRules = remember { { setRules(rules, true) } }
                TextButton(
                    onClick = openRules,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    // Opens the dialog that explains shared access.
                    Text("Как устроен общий доступ")
                }
            }
        }
    }
}

// Puts the saved block in place of the one with the same machine and id.
private fun replaceBlock(blocks: MutableState<List<MemoryBlocks.Block>?>, saved: MemoryBlocks.Block) =
    writeBlocks(blocks, readBlocks(blocks)?.map { if (it.machineId == saved.machineId && it.id == saved.id) saved else it })

/**
 * Closes the editor and bumps round so the page poll reloads the changed block.
 */
private fun afterAreaChange(editing: MutableState<AreaEdit?>, round: MutableIntState, area: MemoryBlocks.Area, block: MemoryBlocks.Block) {
    // Clears the editor first, so the reload happens with the editor gone.
    setEditing(editing, null)
    // Bumping round reruns the poll effect.
    writeRound(round, readRound(round) + 1)
}

/**
 * Text button labelled "Правила" that sets the rules flag to false, which hides the rules dialog.
 */
@Composable
private fun rulesButton(rules: MutableState<Boolean>) =
    TextButton(onClick = { setRules(rules, false) }) { AppText("Правила") }

/**
 * Explainer text; with more than one computer, the per-computer sentence is appended.
 */
@Composable
private fun sharedNote(computers: Int) =
    AppText(
        if (computers > 1)
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте. У каждого компьютера свой: в него сводится то, что знают ассистенты этого компьютера."
        else
            "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте.",
    )

/**
 * Reader switches of one block in the page sheet; every change goes to the server through act.
 */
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
    // Only assistants with an avatar key can be switched.
    val keys = all.mapNotNull { Assistants.avatarKey(it.session) }
    // Keys that currently read the block, as this copy of it reports.
    val on = keys.filter { b.readBy(it) }.toSet()
    // All switchable keys, passed on when marking a reader.
    val shown = keys.toSet()
    // Each toggle runs through act, so busy disables all switches; a success bumps round, and the
    // sheet picks up the refreshed block from the reloaded list.
    Readers(all, on, !isBusy(busy)) { key, yes ->
        act(scope, busy, round, error) {
            // Marking sends the shown keys, and unmarking sends the current readers.
            if (yes) client.markMemoryBlockRead(b.machineId, b.id, key, shown)
            else client.unmarkMemoryBlockRead(b.machineId, b.id, key, on)
        }
    }
}

/**
 * Opens the editor on an existing own area.
 */
private fun editOwnArea(
    b: MemoryBlocks.Block,
    area: MemoryBlocks.OwnArea,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: MutableState<AreaEdit?>,
) {
    // The sheet is closed first, so the editor does not open on top of it.
    setSheet(sheet, null)
    // The edit carries the area, so the editor loads its parts and shows Delete once found.
    setEditing(editing, AreaEdit(b, area))
}

/**
 * Opens the editor for a new area of this block.
 */
private fun editBlockArea(
    b: MemoryBlocks.Block,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: MutableState<AreaEdit?>,
) {
    // The sheet is closed first, so the editor does not open on top of it.
    setSheet(sheet, null)
    // A null area makes the editor a create form.
    setEditing(editing, AreaEdit(b, null))
}

/** Own area section: list of the block's own areas plus an explicit create action. */
@Composable
private fun ColumnScope.OwnAreaSection(
    b: MemoryBlocks.Block,
    sheet: androidx.compose.runtime.MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: androidx.compose.runtime.MutableState<AreaEdit?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    // Each own area opens the editor on tap; a divider follows every row, so the create action is
    // separated too.
    for (area in b.own) {
        NavRow(
            area.name.replaceFirstChar { it.uppercase() }, null
        ) { editOwnArea(b, area, sheet, editing) }
        RowDivider(true)
    }
    // The create action is disabled while a page action runs.
    ActionRow(
        "Создать область", Icons.Outlined.Add, enabled = !busy.value,
        onClick = { editBlockArea(b, sheet, editing) }
    )
}

/** Rows for the assistants that read this block. */
@Composable
private fun ColumnScope.AssistantSection(
    all: List<Assistants.Assistant>,
    b: MemoryBlocks.Block,
    opening: androidx.compose.runtime.MutableState<Triple<MemoryBlocks.Block, String, String>?>
) {
    // Only assistants that have an avatar key and read the block are listed.
    val visible = all.filter { a -> Assistants.avatarKey(a.session)?.let { b.readBy(it) } ?: false }
    // Dividers are placed by position among the readers only.
    visible.forEachIndexed { i, a ->
        if (i > 0) RowDivider(true)
        // The filter above has already required a key; the guard only makes it non-null here.
        val who = Assistants.avatarKey(a.session) ?: return@forEachIndexed
        // Subtitle from MemoryBlocks.openWords over what is open to this assistant; tapping opens
        // the assistant areas sheet on this block for the assistant.
        NavRow(
            a.name,
            MemoryBlocks.openWords(b.openTo(who), b.areas, b.sensitive, b.own)
        ) { opening.value = Triple(b, who, a.name) }
    }
}

// Runs an area editor action: marks the editor busy, clears the error, then shows the failure text if the action throws.
private fun areaEditorRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Busy is raised and the old error cleared before the launch, so the editor's buttons disable
    // at once.
    busy.value = true; error.value = null
    scope.launch {
        // Connectome failures and a taken name show their own message; anything else, or a null
        // message, goes through ErrorText with a fallback.
        try { block() } catch (e: Throwable) {
            error.value =
                (if (e is Connectome.Failed || e is MemoryBlocks.NameTaken) e.message else null)
                    ?: ErrorText.of(e, "не получилось")
        }
        // Lowered after both the success and the failure path.
        busy.value = false
    }
}

/**
 * Island caption from MemoryBlocks.islandWords, with folders turned into assistant names by the
 * given lookup.
 */
private fun areaEditorIslandWords(assistantName: (String) -> String, i: MemoryBlocks.Island): String =
    MemoryBlocks.islandWords(i, assistantName)

// ---- getters and setters for the share sheet's state ----
private fun shareSheetBlocks(s: MutableState<List<MemoryBlocks.Block>?>) = s.value
/**
 * Takes a non-null list, so it can set the blocks but never reset them to loading.
 */
private fun setShareSheetBlocks(s: MutableState<List<MemoryBlocks.Block>?>, v: List<MemoryBlocks.Block>) { s.value = v }
/**
 * Reads the chosen block id.
 */
private fun shareSheetChosen(s: MutableState<String?>) = s.value
/**
 * Takes a non-null id, so it selects a block but cannot clear the choice.
 */
private fun setShareSheetChosen(s: MutableState<String?>, v: String) { s.value = v }
/**
 * Reads the reader draft; null means the readers follow the chosen block.
 */
private fun shareSheetReaders(s: MutableState<Set<String>?>) = s.value
/**
 * Null clears the draft, so the readers are derived again from the chosen block.
 */
private fun setShareSheetReaders(s: MutableState<Set<String>?>, v: Set<String>?) { s.value = v }
/**
 * Reads the sensitivity list; null means the registry gave no answer.
 */
private fun shareSheetNeeds(s: MutableState<List<String>?>) = s.value
/**
 * Only a Sensitive reply from the server writes here; the initial lookup writes the delegate
 * directly.
 */
private fun setShareSheetNeeds(s: MutableState<List<String>?>, v: List<String>) { s.value = v }
/**
 * Reads the share sheet's busy flag.
 */
private fun shareSheetBusy(s: MutableState<Boolean>) = s.value
/**
 * Writes the share sheet's busy flag.
 */
private fun setShareSheetBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Reads the share sheet's error.
 */
private fun shareSheetError(s: MutableState<String?>) = s.value
/**
 * Writes or clears the share sheet's error.
 */
private fun setShareSheetError(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * List of the area's parts, each with a remove button; an empty list shows a hint instead.
 */
@Composable
private fun ColumnScope.partRows(
  parts: MutableState<List<MemoryBlocks.Part>>,
  busy: MutableState<Boolean>,
) {
  // The hint points to the three sources below; Save stays disabled until a part exists.
  if (parts.value.isEmpty()) {
    Hint(
      "Пока пусто — добавьте тему, поиск по смыслу или островки ниже.",
      Modifier.padding(16.dp),
    )
  }
  // The caption of each part comes from MemoryBlocks.partWords, and a divider goes between rows.
  parts.value.forEachIndexed { index, p ->
    if (index > 0) RowDivider(true)
    // The row's trailing button removes this part from the shared list.
    ActionItemRow(MemoryBlocks.partWords(p)) { partRowContent(p, busy, parts) }
  }
}

/**
 * Handles a query edit by capping its length and invalidating the preview.
 */
private fun onQueryChange(
  query: MutableState<String>,
  preview: MutableState<MemoryBlocks.Preview?>,
  text: String,
) {
  // Keeps at most 200 characters of the query.
  query.value = text.take(200)
  // Any edit invalidates the preview, so islands are never added under changed text.
  preview.value = null
}

/**
 * Starts a meaning search for the trimmed query as an editor job.
 */
private fun onSearch(
  query: MutableState<String>,
  client: HappierClient,
  b: MemoryBlocks.Block,
  error: MutableState<String?>,
  preview: MutableState<MemoryBlocks.Preview?>,
  previewOf: MutableState<String>,
  picked: MutableState<Set<String>>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
) {
  // The text is trimmed once and captured, so the loader can tell whether the query changed while
  // it ran.
  val sent = query.value.trim()
  // areaEditorRun supplies the busy flag and the error handling around the search job.
  areaEditorRun(
    scope,
    busy,
    error,
    searchJob(client, b, sent, query, error, preview, previewOf, picked),
  )
}

/**
 * Adds or removes one island id from the search picks.
 */
private fun toggleIsland(
  i: MemoryBlocks.Island,
  picked: MutableState<Set<String>>,
  yes: Boolean,
) {
  // Example: picks {a} and island b on give {a, b}.
  picked.value = if (yes) picked.value + i.id else picked.value - i.id
}

/**
 * Appends a query part for the searched text and resets the search.
 */
private fun addQueryPart(
  found: MemoryBlocks.Preview,
  parts: MutableState<List<MemoryBlocks.Part>>,
  previewOf: MutableState<String>,
  picked: MutableState<Set<String>>,
  query: MutableState<String>,
  preview: MutableState<MemoryBlocks.Preview?>,
) {
  // The part uses the searched text, not the field. Example: 4 islands found and all 4 picked, or
  // nothing found, give an empty island list; 2 of 4 picked gives those 2 ids.
  parts.value =
    parts.value +
      MemoryBlocks.Part.Query(
        previewOf.value,
        // Ничего не найдено или выбраны все островки — запрос без отбора.
        if (found.count == 0 || picked.value.size == found.islands.size) emptyList()
        else picked.value.toList(),
      )
  // The search resets after adding, ready for the next query.
  query.value = ""
  preview.value = null
}

// Search row of an area: the query, the islands it found and the button that adds them.
@Composable
private fun ColumnScope.AreaSearchRow(
    query: MutableState<String>,
    found: MutableState<MemoryBlocks.Preview?>,
    foundFor: MutableState<String>,
    picked: MutableState<Set<String>>,
    error: MutableState<String?>,
    b: MemoryBlocks.Block,
    client: HappierClient,
    assistantName: (String) -> String,
    busy: MutableState<Boolean>,
    parts: MutableState<List<MemoryBlocks.Part>>,
    scope: CoroutineScope,
) {
    // The query field and its search button share one row; the field takes the leftover width.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each keystroke clears the found islands, so the Add row disappears until the new text is
        // searched.
        AppTextField(
            value = query.value,
            onValueChange = { query.value = it; found.value = null },
            modifier = Modifier.weight(1f),
            placeholder = { AppText("Поиск") },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // Searching needs a non-blank query and an idle editor.
        RowActionButton(
            title = "Найти",
            enabled = !busy.value && query.value.isNotBlank(),
        ) {
            // The trimmed text is both sent and remembered as foundFor, which titles and fills the
            // Add action.
            val text = query.value.trim()
            // Busy goes up and the old error, result and picks are cleared before the request
            // starts.
            busy.value = true
            error.value = null
            found.value = null
            picked.value = emptySet()
            foundFor.value = text
            // Runs on the editor's scope; there is no check that the query is still the same when
            // the result arrives.
            scope.launch {
                try {
                    // Any failure except a non-Exception throwable lands in the catch; a failure
                    // without a message leaves error null, so no notice appears.
                    found.value = MemoryBlocks.preview(client, b.machineId, b.id, text)
                } catch (e: Exception) {
                    error.value = e.message
                }
                // Lowered after both success and failure.
                busy.value = false
            }
        }
    }
    val preview = found.value
    if (preview != null) {
        RowDivider(true)
        // With zero matches the hint explains that the area can still be built, and Add stays
        // enabled.
        if (preview.count == 0)
            Hint(
                "Пока ничего близкого нет — область всё равно можно собрать: " +
                    "новые воспоминания попадут в неё сами.",
                modifier = Modifier.padding(16.dp),
            )
        // One switch per found island, titled by its words and sized with the plural count.
        for (island in preview.islands)
            SwitchRow(
                title = areaEditorIslandWords(assistantName, island),
                detail = island.size.toString() + " " + ruPlural(
                    island.size, "воспоминание", "воспоминания", "воспоминаний",
                ),
                checked = picked.value.contains(island.id),
                onChange = {
                    picked.value = if (it) picked.value.plus(island.id)
                    else picked.value.minus(island.id)
                },
                enabled = !busy.value,
            )
        // Add needs an idle editor and either no matches or at least one pick; toPart turns picks
        // into the query part. Example: 3 of 3 picked send an empty island list.
        ActionRow(
            title = "Добавить «" + foundFor.value + "»",
            icon = Icons.Outlined.Add,
            enabled = !busy.value &&
                (preview.count == 0 || picked.value.isNotEmpty()),
            onClick = {
                parts.value = parts.value + preview.toPart(foundFor.value, picked.value)
                picked.value = emptySet()
                query.value = ""
                found.value = null
            },
        )
    }
}

// Adds the part to the list, or takes it out if it is already there.
private fun togglePart(
    part: MemoryBlocks.Part.Ready,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    // Removes the part when an equal one is present, else appends it.
    parts.value = if (parts.value.contains(part)) parts.value.minus(part)
    else parts.value.plus(part)
}

/**
 * Shows an area's title with its first letter upper-cased.
 */
@Composable
private fun AreaTitle(area: String) {
    // MemoryBlocks.areaTitle gives the shown name for the area key.
    AppText(
        text = MemoryBlocks.areaTitle(area).replaceFirstChar {
            // Upper-casing uses the root locale, so the result does not depend on the device
            // language.
            it.uppercase(Locale.ROOT)
        },
    )
}

// Body of the share sheet: the entity header, the target and reader groups, the notices,
// the hint and the action row.
@Composable
private fun ColumnScope.ShareSheetLambda24(
    card: Connectome.Card.Entity,
    assistants: List<Assistants.Assistant>,
    sensitive: List<String>,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    chosen: MutableState<String?>,
    readers: MutableState<Set<String>?>,
    on: Set<String>,
    busy: MutableState<Boolean>,
    needs: MutableState<List<String>?>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    block: MemoryBlocks.Block?,
    client: HappierClient,
    spot: ConnectomeSpot,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
): Unit {
    // Capped at 720dp; the middle column below takes the rest, so the header and action row stay
    // visible while the middle scrolls.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .heightIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Badge for the card's kind, followed by the sheet title and the card's name with its
            // kind.
            EngramBadge(
                kind = card.kind,
                size = 40.dp
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                AppText(
                    text = "В общую память",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                // Shows the card name and its kind's singular label.
                AppText(
                    text = "«${card.name}» — ${card.kind.one}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // weight(1f, false) lets this column shrink to fit without forcing it to fill the cap.
        Column(
            modifier = Modifier
                .weight(1f, false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Lists what the shared copy contains.
            Group(
                title = "Что пойдёт",
                foot = "Имя, синонимы, суть, свойства и связи. Что ассистент записал о нём, остаётся в его собственной памяти.",
                content = { EntityCardDetails(card, this) }
            )
            // Null list and no error shows a spinner; null with an error shows nothing here, the
            // error text below stands in its place; a loaded list shows the target and readers
            // groups.
            when (val list = shareSheetBlocks(blocks)) {
                null -> {
                    if (shareSheetError(error) == null) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                        )
                    }
                }
                else -> {
                    Group(
                        title = "Куда",
                        content = { BlockChoices(list, chosen, readers, this) }
                    )
                    // The readers group needs at least one assistant on the machine.
                    if (assistants.isNotEmpty()) {
                        Group(
                            title = "Кто её читает",
                            content = { ReaderChoices(assistants, on, busy, readers, this) }
                        )
                    }
                }
            }
            when {
                // The sensitive warning wins; the personal notice shows only when nothing else
                // needs a warning and the registry answer contains the personal tag.
                sensitive.isNotEmpty() -> {
                    Notice(
                        text = "Это про ${sensitive.joinToString(", ")}. В общую память такое попадает только вашим решением: её прочтут все подключённые ассистенты.",
                        warn = true
                    )
                }
                // Compares against the raw needs, because the warning list above has the personal
                // tag removed.
                shareSheetNeeds(needs)?.contains(element = "личное") == true -> {
                    Notice(
                        text = "У ассистента это «личное». В общей памяти это прочтут все подключённые к ней ассистенты."
                    )
                }
            }
            // The error shows as small red text inside the scrolling part.
            shareSheetError(error)?.let { msg ->
                AppText(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The hint repeats how the shared connectome fills.
            Hint(
                text = "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте."
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(
                modifier = Modifier
                    .weight(1f)
            )
            // Cancel calls onDismiss directly and is disabled while a send runs.
            TextButton(
                onClick = onDismiss,
                enabled = !shareSheetBusy(busy),
                content = { AppText(text = "Отмена") }
            )
            when {
                // While busy, a small spinner stands in for the send button.
                shareSheetBusy(busy) -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .size(24.dp)
                    )
                }
                else -> {
                    // Sending needs a loaded list, even an empty one, because an empty list means
                    // the block will be created.
                    Button(
                        onClick = remember(scope, on, assistants, block, client, spot, card, onShared) { { sendShare(card, needs, scope, busy, error, on, assistants, block, client, spot, blocks, chosen, readers, onShared) } },
                        enabled = shareSheetBlocks(blocks) != null,
                        content = { SendButtonLabel(sensitive, this) }
                    )
                }
            }
        }
    }
}

// Caches the result of linking a call site or constant per cell, including a linkage failure.
private class Linkage(value: Any?, error: LinkageError?) {

    /**
     * Result of a successful link; it is returned by get only when no error is stored.
     */
    private val value = value

    /**
     * A stored linkage failure is rethrown on every get, so a failed link fails the same way each
     * time.
     */
    private val error = error

    /**
     * Returns the value or throws the stored error.
     */
    fun get(): Any? {
        if (error != null) throw error
        return value
    }

    companion object {
        /**
         * The first entry stored in a cell wins: compareAndSet writes only into an empty cell, and
         * the caller gets whatever the cell holds afterwards, possibly another caller's entry.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage? {
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells.get(cell)
        }

        /**
         * Invokes the bootstrap handle and checks that it produced a call site whose target type
         * equals arguments[2].
         */
        fun site(
            bootstrap: MethodHandle?,
            vararg arguments: Any?
        ): Any {
            try {
                // The bootstrap receives all arguments, and !! turns a null handle into an
                // exception that the catch below wraps.
                val made = bootstrap!!.invokeWithArguments(*arguments)
                // A non-CallSite result ends in ClassCastException, and a type mismatch ends in
                // WrongMethodTypeException.
                if (made is CallSite) {
                    if (made.target.type() == arguments[2]) {
                        return made
                    }
                    throw WrongMethodTypeException()
                }
                throw ClassCastException()
            } catch (error: Throwable) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw if (error is Error) error else BootstrapMethodError(error)
            }
        }

        /**
         * Invokes a constant bootstrap and converts its result to the class passed as
         * arguments[2].
         */
        fun constant(
            bootstrap: MethodHandle?,
            vararg arguments: Any?
        ): Any? {
            try {
                // The bootstrap must take at least two parameters and a Lookup first; otherwise
                // linking fails with BootstrapMethodError.
                if (
                    bootstrap!!.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // Passing the result through an identity handle of the expected class converts it,
                // so a value of the wrong type throws and is wrapped below.
                return MethodHandles.identity(arguments[2] as Class<*>)
                    .invokeWithArguments(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Throwable) {
                throw if (error is Error) error else BootstrapMethodError(error)
            }
        }

        /**
         * Never returns normally; its return type lets a call stand where an expression is
         * required.
         */
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown
        }

        /**
         * Converts a reflective exception into the matching LinkageError for storing or throwing.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A LinkageError cause is returned as is.
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
            }
            // Default mapping; the checks below replace it for three specific exception types.
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            // Example: NoSuchMethodException("m") with no cause becomes NoSuchMethodError("m")
            // caused by that exception.
            error.initCause(if (thrown.cause != null) thrown.cause else thrown)
            return error
        }

        /**
         * Two cells, so keep accepts indexes 0 and 1 only; another index throws from
         * AtomicReferenceArray.
         */
        private val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(2)
    }
}

// Содержимое листа страницы блоков памяти: кто читает блок, области или обзор видимости.
@Composable
private fun MemoryBlocksSheetContent(
    what: String,
    b: MemoryBlocks.Block,
    all: List<Assistants.Assistant>,
    scope: kotlinx.coroutines.CoroutineScope,
    client: HappierClient,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String?>,
    sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
    editing: MutableState<AreaEdit?>,
    opening: MutableState<Triple<MemoryBlocks.Block, String, String>?>,
    sheetScope: ColumnScope,
) {
    // One scrolling column: the title, then the group for the sheet kind, then any error.
    Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Короткий пояснительный лид, на русском.
            AppText(
                text =
                    when (what) {
                        "readers" -> "Кто читает «${b.title}»"
                        "areas" -> "Ваши области"
                        else -> "Что видит каждый"
                    },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // "readers" and "areas" get their own groups; every other kind, including "sees", gets
            // the visibility overview.
            when (what) {
                "readers" -> Group(null, "Все ассистенты подключаются сами — выключите, если кому-то не нужно.") {
                    // Reader switches that act on the server through act.
                    readersSection(all, b, scope, client, busy, round, error)
                }
                "areas" -> Group(null, "Своя область — например, «Домашнее» или «Студия»; новые воспоминания попадают в неё сами.") {
                    // Own areas with the create action; both close this sheet and open the editor.
                    OwnAreaSection(b, sheet, editing, busy)
                }
                else -> Group(null, "Ассистент видит воспоминание, если открыты все его темы или оно в открытой ему вашей области. Здоровье, деньги, отношения и где вы — закрыты, пока вы их не откроете: воспоминание с такой закрытой темой не видно никогда.") {
                    // Reader rows that open the assistant areas sheet for that assistant.
                    AssistantSection(all, b, opening)
                }
            }

            // Ошибка, если есть.
            errorText(error)?.let { Notice(text = it, error = true) }
        }
}

/**
 * Returns null for a machine the client does not know, so computerOf leaves the fallback title to
 * AssistantGroups.machineTitle.
 */
private fun computerHost(client: HappierClient, id: String): String? {
    // Имя хоста компьютера по его id, если компьютер известен.
    return (client.machines

            .value

            .get(id)

)?.host
}

// ---- the areas sheet of one assistant, and the area editor's parts ----

/** The sheet's rows: the block's topics, the person's own areas with the add row, and the sensitive topics. */
@Composable
private fun ColumnScope.assistantAreasSheetContent(
    name: String,
    b: MutableState<MemoryBlocks.Block>,
    error: MutableState<String?>,
    open: List<String>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    key: String,
    busy: MutableState<Boolean>,
    editing: MutableState<AreaEdit?>,
) {
    // The sheet's column scrolls, so long topic and area lists stay reachable.
    Column(
        Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Title naming the assistant whose visibility is edited.
        AppText("Что видит $name", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // Shows the last failed save.
        assistantAreasError(error)?.let { Notice(it, isError = true) }
        // Topic switches leave out sensitive topics; the footer states the visibility rule.
        Group("Темы «${assistantAreasBlock(b).title}»", AREAS_RULE) { areaRows(b, open, scope, busy, error, client, key, onChanged) }
        Group("Ваши области") {
            // Own-area switches use each area's id in the open list; a divider follows every row,
            // so the create row is separated too.
            assistantAreasBlock(b).own.forEach { area ->
                SwitchRow(
                    area.name.replaceFirstChar { it.uppercase() }, null, area.id in open,
                    enabled = !assistantAreasBusy(busy),
                    onCheckedChange = { on -> onOwnAreaToggled(area, open, scope, busy, error, client, b, key, onChanged, on) },
                )
                RowDivider(true)
            }
            // Sets editing, which makes AssistantAreasSheet show the editor in place of this
            // sheet.
            ActionRow("Создать область", Icons.Outlined.Add, enabled = !assistantAreasBusy(busy), onClick = { openNewArea(b, editing) })
        }
        // Sensitive topics get their own group, with open or closed as the subtitle.
        Group("Чувствительное") {
            assistantAreasBlock(b).sensitive.forEachIndexed { i, area ->
                if (i > 0) RowDivider(true)
                // Sensitive topics are switched by name, through the same save path as ordinary
                // topics.
                SwitchRow(
                    MemoryBlocks.areaTitle(area).replaceFirstChar { it.uppercase() },
                    if (area in open) "открыто" else "закрыто", area in open,
                    enabled = !assistantAreasBusy(busy),
                    onCheckedChange = { on -> assistantAreasSwitch(open, scope, busy, error, client, key, b, onChanged, area, on) },
                )
            }
        }
    }
}

/** The editor closed: a saved block replaces the sheet's copy and is handed on. */
private fun areaSaved(
    editing: MutableState<AreaEdit?>,
    onChanged: (MemoryBlocks.Block) -> Unit,
    b: MutableState<MemoryBlocks.Block>,
    @Suppress("UNUSED_PARAMETER") area: MemoryBlocks.Area?,
    saved: MemoryBlocks.Block?,
) {
    // The editor is closed first, so the sheet comes back whether or not anything was saved.
    setAssistantAreasEditing(editing, null)
    // A saved block replaces the sheet's copy and goes to the parent; null, such as after Cancel,
    // changes nothing.
    saved?.let { setAssistantAreasBlock(b, it); onChanged(it) }
}

/** The assistant whose folder is [folder], by name; the folder itself when none is known. */
private fun assistantNameFor(assistants: List<Assistants.Assistant>, folder: String): String =
    assistants.firstOrNull { Assistants.avatarKey(it.session)?.substringAfterLast('/') == folder }?.name ?: folder

/** Closing the editor without saving, unless a call is running. */
private fun closeSheet(onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit, busy: MutableState<Boolean>) {
    // Dismiss requests are ignored while an editor call runs; otherwise they count as Cancel.
    if (!areaEditorBusy(busy)) onDone(null, null)
}

/**
 * Reads the loaded areas state.
 */
private fun loadedAreas(loaded: MutableState<MemoryBlocks.Areas?>) = areaEditorLoaded(loaded)
/**
 * Reads the name field text.
 */
private fun areaNameText(name: MutableState<String>) = areaEditorName(name)
/**
 * Reads an error state; shared by the editor and the page sheet.
 */
private fun errorText(error: MutableState<String?>) = error.value
/**
 * Example: a 45-character paste keeps its first 40 characters.
 */
private fun onNameChanged(name: MutableState<String>, text: String) = setAreaEditorName(name, text.take(40))
/**
 * The current lens is also the key for its footer text.
 */
private fun lensFooterKey(lens: MutableState<String>) = areaEditorLens(lens)
/**
 * Reads the id of the area being edited; null means a new area.
 */
private fun areaIdText(id: MutableState<String?>) = id.value
/**
 * Reads the current parts list.
 */
private fun partsList(parts: MutableState<List<MemoryBlocks.Part>>) = areaEditorParts(parts)

/**
 * Renders the parts list inside the given column.
 */
@Composable
private fun sourceGroupContent(parts: MutableState<List<MemoryBlocks.Part>>, busy: MutableState<Boolean>, column: ColumnScope) =
    column.partRows(parts, busy)

/**
 * Renders the meaning search row inside the given column.
 */
@Composable
private fun meaningGroupContent(
    scope: CoroutineScope, client: HappierClient, block: MemoryBlocks.Block,
    query: MutableState<String>, preview: MutableState<MemoryBlocks.Preview?>, busy: MutableState<Boolean>,
    error: MutableState<String?>, previewOf: MutableState<String>, picked: MutableState<Set<String>>,
    assistantName: (String) -> String, partsState: MutableState<List<MemoryBlocks.Part>>, columnScope: ColumnScope,
) = columnScope.AreaSearchRow(query, preview, previewOf, picked, error, block, client, assistantName, busy, partsState, scope)

/**
 * Renders the ready-theme chips from areas.ready.
 */
@Composable
private fun themesGroupContent(areas: MemoryBlocks.Areas, parts: MutableState<List<MemoryBlocks.Part>>, busy: MutableState<Boolean>, column: ColumnScope) =
    areaChips(areas, parts, busy)

/**
 * Renders the lens chips and island rows inside the given column.
 */
@Composable
private fun lensesGroupContent(
    areas: MemoryBlocks.Areas, lenses: List<String>, lens: MutableState<String>, lensPicked: MutableState<Set<String>>,
    busy: MutableState<Boolean>, assistantName: (String) -> String, parts: MutableState<List<MemoryBlocks.Part>>, column: ColumnScope,
) = column.AreaLensPicker(areas, lenses, lens, lensPicked, busy, assistantName, parts)

/**
 * Delete runs through areaEditorRun, so busy and the error are handled the same way as for save
 * and search.
 */
private fun deleteAreaClicked(
    client: HappierClient, block: MemoryBlocks.Block, onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    id: MutableState<String?>, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
) = areaEditorRun(scope, busy, error) { AreaEditorDeleteAction(client, block, id, onDone).run() }

/**
 * Save runs through areaEditorRun; the action gets enableFor along with the form's name, id and
 * parts states.
 */
private fun saveAreaClicked(
    client: HappierClient, block: MemoryBlocks.Block, enableFor: String?, onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    name: MutableState<String>, id: MutableState<String?>, parts: MutableState<List<MemoryBlocks.Part>>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
) = areaEditorRun(scope, busy, error) { AreaEditorSaveAction(client, block, enableFor, onDone, name, id, parts).run() }

/**
 * Removes this part from the list; the button is disabled while a call runs.
 */
@Composable
private fun partRowContent(p: MemoryBlocks.Part, busy: MutableState<Boolean>, parts: MutableState<List<MemoryBlocks.Part>>) =
    RowActionButton("Убрать", !busy.value) { parts.value = parts.value - p }

/** The search by meaning as a job of the editor: its preview lands only while the query is unchanged. */
private fun searchJob(
    client: HappierClient, b: MemoryBlocks.Block, sent: String, query: MutableState<String>, error: MutableState<String?>,
    preview: MutableState<MemoryBlocks.Preview?>, previewOf: MutableState<String>, picked: MutableState<Set<String>>,
): suspend () -> Unit = { AreaEditorPreviewLoader(client, b, sent, query, error, preview, previewOf, picked).run() }

/** The query part for a preview: all its islands when none or all are picked. */
private fun MemoryBlocks.Preview.toPart(text: String, picked: Set<String>): MemoryBlocks.Part =
    MemoryBlocks.Part.Query(text, if (count == 0 || picked.size == islands.size) emptyList() else picked.toList())

// ---- the blocks page state ----

private fun errorOf(error: MutableState<String?>) = error.value
/**
 * Reads the block list; null while the first poll runs.
 */
private fun blocksOf(blocks: MutableState<List<MemoryBlocks.Block>?>) = blocks.value
/**
 * Reads the block list, like blocksOf; replaceBlock reads through it.
 */
private fun readBlocks(blocks: MutableState<List<MemoryBlocks.Block>?>) = blocks.value
/**
 * Writes the block list; replaceBlock swaps a single block in place through it.
 */
private fun writeBlocks(blocks: MutableState<List<MemoryBlocks.Block>?>, list: List<MemoryBlocks.Block>?) { blocks.value = list }
/**
 * Reads the reload counter through getRound.
 */
private fun readRound(round: MutableIntState) = getRound(round)
/**
 * Writes the reload counter through setRound, which reruns the poll.
 */
private fun writeRound(round: MutableIntState, value: Int) = setRound(round, value)

/** Creates «Мой коннектом» on the first machine, then reloads the page. */
private fun createMachine(
    busy: MutableState<Boolean>, client: HappierClient, machines: List<String>,
    scope: CoroutineScope, round: MutableIntState, error: MutableState<String?>,
) = act(scope, busy, round, error) { MemoryBlocksPageCreateAction(client, machines).run() }
