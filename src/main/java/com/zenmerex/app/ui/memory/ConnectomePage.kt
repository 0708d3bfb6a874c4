/*
 * Compose screens for browsing an assistant memory graph, one sphere at a time, fed by the
 * Connectome and MemoryBlocks calls on a HappierClient. ConnectomePage builds the sphere list from
 * assistant sessions and per-machine blocks, then loads the chosen sphere's graph. It shows a
 * spinner, search hits, a 3D scene or a flat EngramList, or an EngramCard when one is open. Three
 * pieces of state run through all the screens: the round counter, which reruns every loader when
 * bumped after an edit, share or undo; the opened set of revealed sensitive categories, read by
 * lists, scene, cards and records; and the card plus trail pair, which forms the back stack
 * between cards. EditsSheet lists a sphere's edits, and each one can be undone from there.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.GroupRow
import com.zenmerex.app.ui.ItemRow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun EngramList(
    rows: List<Connectome.Engram>,
    graph: Connectome.Graph,
    opened: Set<String>,
    bottom: Dp,
    onOpen: (String) -> Unit
) {
    // The bottom padding lets the caller keep the last row clear of anything drawn over the list's
    // end.
    LazyColumn(contentPadding = PaddingValues(bottom = bottom)) {
        // Keys are engram ids, so ids must be unique within rows, since LazyColumn rejects
        // duplicate keys.
        itemsIndexed(rows, key = { _, e -> e.id }) { i, e ->
            // Engrams that are not opened only reveal their sensitive categories
            val hidden = !e.openIn(opened)
            // The visible name depends on opened, so the same engram can show under a different
            // title once its categories are revealed.
            val name = graph.nameOf(e.id, e.name, opened)
            // GroupRow gets the index and total so it can style each row by its place in the
            // group.
            GroupRow(
                index = i,
                count = rows.size,
                modifier = Modifier.clearAndSetSemantics {
                    // clearAndSetSemantics drops the ItemRow's own semantics, so this text is all
                    // a screen reader hears; hidden rows announce sensitive categories and kind,
                    // never the name or record count.
                    contentDescription = if (hidden) {
                        "Скрыто: ${e.sensitive.joinToString(", ")} — ${e.kind.one}"
                    } else {
                        "${name}, ${e.kind.one}, записей: ${e.records}"
                    }
                    // Role.Button makes the screen reader announce the row as a button.
                    role = Role.Button
                    // The cleared semantics also drop ItemRow's click action, so it is set again
                    // here; returning true reports it handled.
                    onClick { onOpen(e.id); true }
                },
                content = {
                    ItemRow(
                        title = name,
                        subtitle = "${e.kind.one} · записей: ${e.records}",
                        leadingContent = { EngramBadge(e.kind, 22.dp) },
                        onClick = { onOpen(e.id) }
                    )
                }
            )
        }
    }
}

@Composable
fun Hits(
    hits: List<Connectome.Hit>,
    graph: Connectome.Graph,
    opened: Set<String>,
    engramsById: Map<String, Connectome.Engram>,
    onOpen: (Connectome.Hit) -> Unit
) {
    LazyColumn {
        items(hits) { h ->
            val name = engramsById[h.engramId]?.let { graph.nameOf(it.id, it.name, opened) } ?: h.engramId
            val kind = h.kind
            ItemRow(
                title = name,
                subtitle = h.via.label,
                leadingContent = { if (kind != null) EngramBadge(kind, 22.dp) },
                onClick = { onOpen(h) }
            )
        }
    }
}

/** Token source of [LitArea]: each new highlight takes the next value, so late answers to an older one are dropped. */
internal var nextLitToken = 0L

/** Back from a card: the card opened before it, or none when the trail is empty. */
internal fun back(trail: MutableState<List<String>>, card: MutableState<String?>) {
    // The last trail entry is read before it is dropped. Example: trail [A, B] with card C gives
    // card B and trail [A]. With an empty trail, card becomes null and the list stays empty, which
    // closes the card.
    card.value = trail.value.lastOrNull()
    trail.value = trail.value.dropLast(1)
}

/** Loads the next page of the card's records into [more]; one load at a time. */
internal fun engramCardLoadMore(
    scope: CoroutineScope,
    next: MutableState<Int?>,
    busy: MutableState<Boolean>,
    client: HappierClient,
    loc: ConnectomeSpot,
    id: String,
    more: MutableState<List<Connectome.Record>>,
    error: MutableState<String?>,
) {
    // A null cursor means there are no more pages, so nothing is loaded.
    val cursor = next.value ?: return
    // The busy flag stops a second tap from starting a parallel load of the same page.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // Only this call passes the cursor, so it fetches the page after the records already
        // shown.
        runCatching { Connectome.card(client, loc.machineId, loc.key, id, cursor) }
            .onSuccess { c ->
                val e = c as? Connectome.Card.Entity
                more.value = more.value + e?.records.orEmpty()
                next.value = e?.next
            }
            .onFailure { error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "не загрузилось") }
        // Busy is cleared after both success and failure, so the button is enabled again either
        // way.
        busy.value = false
    }
}

/**
 * The connectome map: the memory spheres of the assistants and the shared blocks, one shown at a
 * time as a 3D scene (a list where no scene can be shown), with search, the card of an engram,
 * edits with undo, and sharing a card into the common memory. [start] is a sphere key to open.
 */
@Composable
fun ConnectomePage(client: HappierClient, prefs: AppPrefs, onBack: () -> Unit, onDive: (String, Long) -> Unit, start: String?) {
    // Each change in sessions or account settings recomputes the assistants, and from them the
    // machines.
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val assistants = remember(sessions, settings) { Connectome.assistantsOf(client) }
    // Machine ids are taken without duplicates, so each machine's blocks are listed once.
    val machines = remember(assistants) { assistants.mapNotNull { it.session.machineId }.distinct() }
    // The round counter is a key of the block, graph, other-graphs and card loaders, so one
    // increment reloads all of them.
    val round = remember { mutableIntStateOf(0) }
    var blocks by remember { mutableStateOf<List<MemoryBlocks.Block>>(emptyList()) }
    // A machine that fails adds no block; its assistants' spheres still show.
    LaunchedEffect(machines, round.intValue) {
        // Block lists of all machines are joined in machine order.
        blocks = machines.flatMap { m -> runCatching { MemoryBlocks.list(client, m) }.getOrDefault(emptyList()) }
    }
    val spots = remember(assistants, blocks) {
        // Assistant spheres come before blocks, so with no chosen key the first sphere listed
        // wins. Sessions with no sphere are dropped.
        assistants.mapNotNull { a -> Connectome.sphereOf(a.session)?.let { ConnectomeSpot(a.session.machineId.orEmpty(), it, a.name) } } +
            blocks.map { ConnectomeSpot(it.machineId, it.key, it.title, block = true) }
    }
    var chosen by rememberSaveable { mutableStateOf(start) }
    // A chosen key that matches no spot, such as a null start, falls back to the first spot.
    val spot = spots.firstOrNull { it.key == chosen } ?: spots.firstOrNull()
    val scope = rememberCoroutineScope()
    val graph = remember { mutableStateOf<Connectome.Graph?>(null) }
    val graphs = remember { mutableStateOf<Map<String, Connectome.Graph>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val card = remember { mutableStateOf<String?>(null) }
    val trail = remember { mutableStateOf<List<String>>(emptyList()) }
    val done = remember { mutableStateOf<Done?>(null) }
    var kinds by remember { mutableStateOf(Connectome.SHOWN_AT_FIRST) }
    var opened by remember { mutableStateOf(emptySet<String>()) }
    var flat by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<Connectome.Hit>?>(null) }
    var edits by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<Connectome.Card.Entity?>(null) }

    // The graph reloads when the sphere changes or round is bumped. On failure the old graph is
    // cleared and the error shown; on success any error is cleared.
    LaunchedEffect(spot?.key, round.intValue) {
        val s = spot ?: return@LaunchedEffect
        runCatching { Connectome.graph(client, s.machineId, s.key) }
            .onSuccess { graph.value = it; error.value = null }
            .onFailure { graph.value = null; error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "компьютер не ответил") }
    }
    // The other spheres stand around the chosen one in the scene; the list shows only the chosen.
    LaunchedEffect(spots, spot?.key, round.intValue, flat) {
        // Graphs of the other spheres are fetched only while the scene mode is on.
        if (!flat) ConnectomeGraphsFetch(spots, spots.map { it.key }, spot, client, graphs)(this)
    }
    // Each change of query restarts this effect and cancels the pending delay, so searches are
    // debounced. Example: typing "ab" and then "abc" within 300 ms searches only "abc".
    LaunchedEffect(spot?.key, query) {
        val q = query.trim()
        val s = spot
        // A blank query or no sphere clears the hits, and the map comes back.
        if (q.isEmpty() || s == null) { hits = null; return@LaunchedEffect }
        delay(300)
        // A failed search shows its error and yields an empty list, so the "nothing found" hint
        // appears too.
        hits = runCatching { Connectome.search(client, s.machineId, s.key, q) }
            .getOrElse { error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "не нашлось"); emptyList() }
    }
    // The current card is pushed onto the trail before it is replaced; opening from the map, with
    // no card, leaves the trail untouched. Example: open A, then B, and the trail is [A].
    fun open(id: String) {
        card.value?.let { trail.value = trail.value + it }
        card.value = id
    }
    // System back is taken over only while a card is open; otherwise it goes to the caller.
    BackHandler(card.value != null, ConnectomeBackAction(trail, card))

    Column(Modifier.fillMaxSize()) {
        // The bar's back arrow steps back through cards first and leaves the page only when no
        // card is open.
        PageBar(spot?.name ?: "Коннектом", if (card.value != null) ConnectomeBackAction(trail, card) else onBack) {
            if (spot != null) IconButton(onClick = { edits = true }) { Icon(Icons.Outlined.History, contentDescription = "Правки") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            spots.forEach { s ->
                AppChip(s.key == spot?.key, { chosen = s.key; card.value = null; trail.value = emptyList(); query = "" }, { AppText(s.name) })
            }
        }
        error.value?.let { Notice(it, isError = true, modifier = Modifier.padding(horizontal = 12.dp)) }
        // The undo notice passes the edit's own spot and the shared done, round and error states
        // to ConnectomeUndoAction.
        done.value?.let { d ->
            Notice(d.summary, actionLabel = "Отменить", modifier = Modifier.padding(horizontal = 12.dp), onAction = {
                scope.launch { ConnectomeUndoAction(client, d.spot.machineId, d.spot.key, d, done, round, error)() }
            }, onDismiss = { done.value = null })
        }
        // A graph left over from the previous sphere is ignored until the new one arrives, so the
        // spinner shows instead of stale data.
        val g = graph.value?.takeIf { it.assistant == spot?.key }
        val shownCard = card.value
        when {
            spot == null -> Hint("Карты пока нет: она появится, когда ассистенты начнут работать на «Памяти 2.0».", Modifier.padding(16.dp))
            // shownCard is captured so that after a non-forget edit the same card is set again.
            // Bumping round then reloads both the card and the graph.
            shownCard != null -> EngramCard(client, spot, shownCard, opened, round, ::open, onDive, { d -> done.value = d; card.value = if (d.gone) null else shownCard; round.intValue++ }, { sharing = it }) { opened = opened + it }
            else -> {
                // Input is capped at 200 characters; a pasted 250-character text keeps its first
                // 200.
                AppTextField(query, { query = it.take(200) }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    placeholder = { AppText("Поиск по памяти") }, singleLine = true)
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each kind chip toggles that kind in kinds, which filters both the scene and
                    // the list.
                    Connectome.Kind.entries.forEach { k ->
                        AppChip(k in kinds, { kinds = if (k in kinds) kinds - k else kinds + k }, { AppText(k.title) }, leadingIcon = { EngramBadge(k, 16.dp) })
                    }
                }
                val found = hits
                when {
                    // With no graph and no error a spinner shows; with no graph but an error only
                    // the notice above remains.
                    g == null && error.value == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
                    g == null -> Unit
                    // Search hits replace the map while a query is active.
                    found != null -> if (found.isEmpty()) Hint("Ничего не нашлось.", Modifier.padding(16.dp))
                        else Hits(found, g, opened, g.byId) { open(it.engramId) }
                    else -> {
                        // The chosen sphere comes first and is built from g. Others are added only
                        // once their graph is in graphs, so they appear as their fetches finish.
                        val spheres = listOf(Connectome3d.Sphere(spot.key, spot.name, Connectome3d.sub(g, null), "", true, g)) +
                            spots.filter { it.key != spot.key }.mapNotNull { s -> graphs.value[s.key]?.let { Connectome3d.Sphere(s.key, s.name, Connectome3d.sub(it, null), "", false, it) } }
                        // When flat is set the scene is not composed at all. The view returns
                        // false where it cannot draw, and its error callback switches to the list
                        // and shows the message.
                        val scene = !flat && Connectome3dView(
                            spheres, kinds, opened, null, null, {}, {}, { chosen = it }, { s, id -> chosen = s.key; open(id) }, {}, 0,
                            { flat = true; error.value = it }, Modifier.weight(1f).fillMaxWidth(),
                        )
                        // Where no scene can be shown the list stays, and the other spheres are not fetched.
                        if (!scene && !flat) LaunchedEffect(Unit) { flat = true }
                        if (!scene) {
                            // Rows are sorted by record count, largest first. Example: 5, 12, 3
                            // becomes 12, 5, 3. If every kind chip is off, the list is empty and
                            // the hint shows.
                            val rows = g.engrams.filter { it.kind in kinds }.sortedByDescending { it.records }
                            if (rows.isEmpty()) Hint("Здесь пока пусто: память наполняется из разговоров.", Modifier.padding(16.dp))
                            else EngramList(rows, g, opened, 16.dp, ::open)
                        }
                    }
                }
            }
        }
    }
    // A change made in the sheet bumps round, so the map and any open card reload.
    if (edits && spot != null) EditsSheet(client, spot, { round.intValue++ }) { edits = false }
    sharing?.let { c ->
        if (spot != null) ShareSheet(client, spot, c, { _, d -> sharing = null; done.value = Done(spot, d.editId, d.summary) }) { sharing = null }
    }
}

/** The card of one engram or record: what is known, its links and records, and what can be done with it. */
@Composable
private fun EngramCard(
    client: HappierClient,
    spot: ConnectomeSpot,
    id: String,
    opened: Set<String>,
    round: MutableIntState,
    onOpen: (String) -> Unit,
    onDive: (String, Long) -> Unit,
    onDone: (Done) -> Unit,
    onShare: (Connectome.Card.Entity) -> Unit,
    onReveal: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every card state is keyed on sphere and id, so opening another card starts from empty.
    var loaded by remember(spot.key, id) { mutableStateOf<Connectome.Card?>(null) }
    val error = remember(spot.key, id) { mutableStateOf<String?>(null) }
    val next = remember(spot.key, id) { mutableStateOf<Int?>(null) }
    val more = remember(spot.key, id) { mutableStateOf<List<Connectome.Record>>(emptyList()) }
    val busy = remember(spot.key, id) { mutableStateOf(false) }
    var renaming by remember(spot.key, id) { mutableStateOf<String?>(null) }
    var forgetting by remember(spot.key, id) { mutableStateOf(false) }
    // This effect reruns on round as well. Success resets the extra pages and takes the new
    // cursor, so paging restarts from the first page; on failure the earlier card stays shown.
    LaunchedEffect(spot.key, id, round.intValue) {
        runCatching { Connectome.card(client, spot.machineId, spot.key, id) }
            .onSuccess { loaded = it; next.value = (it as? Connectome.Card.Entity)?.next; more.value = emptyList() }
            .onFailure { error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "компьютер не ответил") }
    }
    // While an edit runs, busy disables every action row. A forget marks the result gone, and the
    // page closes the card instead of reloading it.
    fun act(op: String, name: String? = null) {
        busy.value = true
        scope.launch {
            runCatching { Connectome.edit(client, spot.machineId, spot.key, op, id, name) }
                .onSuccess { (edit, summary) -> onDone(Done(spot, edit, summary, gone = op == "forget")) }
                .onFailure { error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "не получилось") }
            busy.value = false
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error.value?.let { Notice(it, isError = true) }
        when (val c = loaded) {
            // When nothing is loaded and there is an error, only the error notice is shown.
            null -> if (error.value == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
            is Connectome.Card.Entity -> {
                val open = c.openIn(opened)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    EngramBadge(c.kind, 40.dp)
                    Column {
                        AppText(if (open) c.name else Connectome.HIDDEN, style = MaterialTheme.typography.titleLarge)
                        AppText(c.kind.one, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (!open) {
                    // Revealing hands these categories to the page, which adds them to the shared
                    // opened set.
                    Notice("Это чувствительное: ${c.sensitive.joinToString(", ")}.", actionLabel = "Показать", onAction = { onReveal(c.sensitive) })
                    // Returning from the Column stops here, so a hidden card never shows its
                    // details, links, records or actions.
                    return@Column
                }
                Group {
                    if (c.summary.isNotBlank()) TextBlock(c.summary, MaterialTheme.colorScheme.onSurface)
                    c.props.forEach { (k, v) -> InfoRow(k, v) }
                    if (c.aliases.isNotEmpty()) InfoRow("Ещё зовут", c.aliases.joinToString(", "))
                }
                if (c.relations.isNotEmpty()) Group("Связи") {
                    c.relations.forEachIndexed { i, r ->
                        if (i > 0) RowDivider(true)
                        ItemRow(r.name, Connectome.relationWords(r.rel, r.out), leadingContent = { EngramBadge(r.kind, 22.dp) }, onClick = { onOpen(r.id) })
                    }
                }
                // The card's first page comes first and later pages are appended after it.
                val records = c.records + more.value
                // The heading uses the card's total, which can be larger than the count of records
                // loaded so far.
                Group("Записи: ${c.total}") {
                    records.forEachIndexed { i, r ->
                        if (i > 0) RowDivider(true)
                        RecordRow(r, opened, onOpen, onDive)
                    }
                    // The button shows only while a next cursor exists.
                    if (next.value != null) ActionRow("Ещё записи", enabled = !busy.value, onClick = LoadMoreAction(scope, next, busy, client, spot, id, more, error))
                }
                Group {
                    ActionRow("Переименовать", enabled = !busy.value, onClick = { renaming = c.name })
                    // Sharing into the common memory is offered only for assistant spheres, not
                    // for blocks.
                    if (!spot.block) ActionRow("В общую память", enabled = !busy.value, onClick = { onShare(c) })
                    ActionRow("Забыть", destructive = true, enabled = !busy.value, onClick = { forgetting = true })
                }
            }
            is Connectome.Card.Item -> {
                RecordRow(c.record, opened, onOpen, onDive)
                // A record's body is shown only when the record is open.
                c.record.body?.takeIf { c.record.openIn(opened) }?.let { TextBlock(it, MaterialTheme.colorScheme.onSurface) }
                if (c.entities.isNotEmpty()) Group("О ком и о чём") {
                    c.entities.forEachIndexed { i, (eid, name, kind) ->
                        if (i > 0) RowDivider(true)
                        ItemRow(name, kind.one, leadingContent = { EngramBadge(kind, 22.dp) }, onClick = { onOpen(eid) })
                    }
                }
                // Episodes get no forget action.
                if (!c.record.isEpisode) Group { ActionRow("Забыть", destructive = true, enabled = !busy.value, onClick = { forgetting = true }) }
            }
        }
    }
    // A non-null renaming means the dialog is open and holds the text being edited, capped at 80
    // characters. Save is disabled for blank input, and the trimmed name is sent.
    renaming?.let { now ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { AppText("Новое имя") },
            text = { AppTextField(now, { renaming = it.take(80) }, singleLine = true) },
            confirmButton = { TextButton({ renaming = null; act("rename", now.trim()) }, enabled = now.isNotBlank()) { AppText("Сохранить") } },
            dismissButton = { TextButton({ renaming = null }) { AppText("Отмена") } },
        )
    }
    // Confirming closes the dialog before the forget edit starts.
    if (forgetting) AlertDialog(
        onDismissRequest = { forgetting = false },
        title = { AppText("Забыть?") },
        text = { AppText("Ассистенты перестанут это помнить. Отменить можно сразу или потом в «Правках».") },
        confirmButton = { TextButton({ forgetting = false; act("forget") }) { AppText("Забыть") } },
        dismissButton = { TextButton({ forgetting = false }) { AppText("Отмена") } },
    )
}

/** One record: its words, day and where it came from; a source in a chat opens that chat there. */
@Composable
private fun RecordRow(r: Connectome.Record, opened: Set<String>, onOpen: (String) -> Unit, onDive: (String, Long) -> Unit) {
    // A hidden record shows its sensitive categories in place of its text and cannot be clicked.
    val open = r.openIn(opened)
    // Only a source with both a session and a sequence number counts, so the !! below cannot meet
    // a null.
    val source = r.sources.firstOrNull { it.session != null && it.seq != null }
    ItemRow(
        if (open) r.text else "${Connectome.HIDDEN}: ${r.sensitive.joinToString(", ")}",
        listOfNotNull(r.day, if (source != null) "из разговора" else null).joinToString(" · ").ifEmpty { null },
        recordIcon(r.isEpisode),
        onClick = if (!open) null else if (source != null) ({ onDive(source.session!!, source.seq!!) }) else ({ onOpen(r.id) }),
    )
}

/** The edits made on the sphere, newest first, each with its undo. */
@Composable
private fun EditsSheet(client: HappierClient, spot: ConnectomeSpot, onChanged: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Bumping refresh reloads the edit list, for example after an undo.
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // undoBusy holds the id of the edit being undone, or null when idle.
    val undoBusy = remember { mutableStateOf<String?>(null) }
    var list by remember { mutableStateOf<List<Connectome.Edit>?>(null) }
    LaunchedEffect(spot.key, refresh.intValue) {
        runCatching { Connectome.edits(client, spot.machineId, spot.key) }
            .onSuccess { list = it }
            .onFailure { error.value = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "компьютер не ответил") }
    }
    // Dismissing is ignored while an undo is running.
    AdaptiveSheet({ if (undoBusy.value == null) onDismiss() }) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AppText("Правки · ${spot.name}", style = MaterialTheme.typography.titleLarge)
            error.value?.let { Notice(it, isError = true) }
            val shown = list
            when {
                // Before the list loads, a spinner shows only when there is no error.
                shown == null -> if (error.value == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                shown.isEmpty() -> Hint("Правок пока нет.")
                else -> Group {
                    shown.forEachIndexed { i, e ->
                        if (i > 0) RowDivider(true)
                        // The timestamp is cut to its first 16 characters, and T is replaced by a
                        // space.
                        ItemRow(e.summary, listOfNotNull(e.at.take(16).replace('T', ' '), if (e.undone) "отменено" else null).joinToString(" · "),
                            trailing = if (e.undone) null else ({
                                // Undo buttons are disabled while any undo is running; edits
                                // already undone get no button.
                                RowActionButton("Отменить", undoBusy.value == null) {
                                    undoBusy.value = e.id
                                    // undoEdit is given refresh, onChanged, error and undoBusy
                                    // along with the edit to undo.
                                    scope.launch { undoEdit(client, spot, e, onChanged, refresh, error, undoBusy) }
                                }
                            }))
                    }
                }
            }
        }
    }
}
