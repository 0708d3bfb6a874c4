/*
 * Screen for managing the connector servers on the account's computers. It takes the non-revoked
 * machines with active ones first and has ConnectorsState read each machine's listing again
 * whenever the set or online status changes. Each machine gets a group of server rows with check,
 * sign-in and removal buttons, and these route through state.check and state.change. The store and
 * install flow work against a single target machine. An open install flow replaces the whole
 * screen, and an open store replaces the server list. Connectors shared with every chat are listed
 * below the computers.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.settings.SharedConnectors

/**
 * The connectors (MCP servers) of the account's computers: per computer the servers it has, with
 * their check, sign-in and removal, and the store to install new ones from.
 */
@Composable
fun ConnectorsScreen(client: HappierClient, modifier: Modifier = Modifier, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    // sortedBy on a Boolean puts false first, so active machines lead, and the stable sort keeps
    // their order otherwise.
    val live = machines.values.filter { !it.revoked }.sortedBy { !it.active }
    // The state lives as long as the client. Its work runs in this composition's scope, so it is
    // cancelled when the screen leaves.
    val state = remember(client) { ConnectorsState(client, null, scope) }
    var storeOpen by remember { mutableStateOf(false) }
    var installing by remember { mutableStateOf<MachineConnectors.StoreItem?>(null) }
    // The sheet that adds a connector by hand, for every chat (see SharedConnectors).
    var adding by remember { mutableStateOf(false) }
    // The key is the list of (id, active) pairs, so every live machine is read again when a
    // machine appears, leaves, or goes on or off line.
    LaunchedEffect(live.map { it.id to it.active }) { live.forEach { state.read(it) } }
    // The target machine for the store is the one state.place names, else the first active one. It
    // is null when no machine is active, which hides the store button.
    val first = live.firstOrNull { it.id == state.place } ?: live.firstOrNull { it.active }

    // While an item installs, the install flow is the whole screen. When it ends, the store closes
    // and every machine is read again so the new server shows up.
    installing?.let { item ->
        InstallFlow(client, item.name, item.title, first, null, modifier,
            onDone = { _, _ -> installing = null; storeOpen = false; live.forEach { state.read(it) } },
            onClose = { installing = null })
        return
    }
    Column(modifier) {
        // In store mode, back returns to the server list instead of leaving the screen.
        PageBar(title = if (storeOpen) "Магазин коннекторов" else "Коннекторы", onBack = { if (storeOpen) storeOpen = false else onBack() }) {
            if (!storeOpen) PillButton("Добавить", { adding = true }, size = ButtonSize.Small, kind = ButtonKind.Secondary)
            if (!storeOpen && first != null) IconButton(onClick = { storeOpen = true }, icon = { androidx.compose.material3.Icon(Icons.Outlined.Add, contentDescription = "Добавить сервер") })
        }
        state.error?.let { Notice(text = it, error = true, modifier = Modifier.padding(horizontal = 16.dp)) }
        // return@Column skips only the server list, so the bar and the error notice stay above the
        // store.
        if (storeOpen && first != null) {
            ConnectorStore(client, first) { installing = it }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (live.isEmpty()) EmptyState(Icons.Outlined.Extension, "Компьютеров нет", "Коннекторы ставятся на компьютер с ZenmeRex")
            live.forEach { m -> MachineConnectorsGroup(client, state, m) }
            // Under the computers' own servers: the ones the account shares with every chat.
            SharedConnectors(client, adding) { adding = it }
        }
    }
}

/** One computer's servers. */
@Composable
private fun MachineConnectorsGroup(client: HappierClient, state: ConnectorsState, m: MachineInfo) {
    val uri = LocalUriHandler.current
    // Holds the (server key, login address) pair of a sign-in in progress, so the paste field
    // appears under that server only. It resets when the machine changes.
    var loginAt by remember(m.id) { mutableStateOf<Pair<String, String>?>(null) }
    var pasted by remember(m.id) { mutableStateOf("") }
    GroupTitle(m.host + if (m.active) "" else " · не в сети")
    when (val l = state.listings[m.id]) {
        // A listing not read yet is treated like one that is loading. For an offline machine,
        // nothing but the title is drawn.
        null, Loaded.Loading -> if (m.active) AppText("Читаю…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        is Loaded.Failed -> Notice(text = if (l.oldNode) "Обновите ZenmeRex на этом компьютере — тогда коннекторы появятся здесь" else l.message, error = !l.oldNode)
        is Loaded.Ok -> Group {
            if (l.listing.servers.isEmpty()) AppText("Коннекторов нет", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            l.listing.servers.forEachIndexed { i, s ->
                if (i > 0) RowDivider()
                // The key is "machineId/serverKey", the same key that state.change receives for
                // this server.
                val checking = state.checking["${m.id}/${s.key}"] == true
                // Empty launch text is dropped before joining. For example, launch "npx x" and a
                // working status with 5 tools give "npx x · работает · инструментов: 5".
                ItemRow(title = s.name, subtitle = listOfNotNull(s.launch.ifEmpty { null }, statusWords(s.status, checking)).joinToString(" · "),
                    icon = Icons.Outlined.Extension, hue = when (s.status?.state) {
                        MachineConnectors.Status.State.Works -> Hue.Green
                        MachineConnectors.Status.State.Error -> Hue.Red
                        MachineConnectors.Status.State.Login -> Hue.Amber
                        null -> Hue.Grey
                    })
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Проверить", { state.check(m.id, s.key) }, kind = ButtonKind.Secondary, size = ButtonSize.Small, enabled = m.active && !checking)
                    if (s.status?.state == MachineConnectors.Status.State.Login) PillButton("Войти", {
                        state.change(m, "${m.id}/${s.key}") {
                            // loginAt is set before the browser opens, and a failure to open the
                            // address is swallowed, so the paste field still appears.
                            val url = MachineConnectors.loginStart(client, m.id, s.key)
                            loginAt = s.key to url
                            runCatching { uri.openUri(url) }
                        }
                    }, size = ButtonSize.Small, enabled = m.active)
                    PillButton("Убрать", { state.change(m, "${m.id}/${s.key}") { MachineConnectors.remove(client, m.id, s.key, null) } },
                        kind = ButtonKind.Danger, size = ButtonSize.Small, enabled = m.active && !checking)
                }
                if (loginAt?.first == s.key) {
                    AppTextField(pasted, { pasted = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        placeholder = { AppText("Вставьте код или адрес после входа") }, singleLine = true)
                    PillButton("Готово", {
                        state.change(m, "${m.id}/${s.key}") {
                            // If loginFinish throws, the two lines after it do not run, so the
                            // field and the pasted text stay as they were.
                            MachineConnectors.loginFinish(client, m.id, s.key, pasted.trim())
                            loginAt = null
                            pasted = ""
                        }
                    }, Modifier.padding(16.dp), enabled = pasted.isNotBlank())
                }
            }
            l.listing.warnings.forEach { AppText(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * A check in progress outranks any status. A null status gives null, which leaves status words out
 * of the subtitle entirely.
 */
private fun statusWords(s: MachineConnectors.Status?, checking: Boolean): String? = when {
    checking -> "проверяю…"
    s == null -> null
    s.state == MachineConnectors.Status.State.Works -> "работает" + (s.tools?.let { " · инструментов: $it" } ?: "")
    s.state == MachineConnectors.Status.State.Login -> "нужно войти"
    else -> "не работает" + (s.why?.let { ": $it" } ?: "")
}

/** The store of [machine]: search and the items to install. */
@Composable
private fun ConnectorStore(client: HappierClient, machine: MachineInfo, onInstall: (MachineConnectors.StoreItem) -> Unit) {
    val scope = rememberCoroutineScope()
    // Store state is kept per client and machine, so switching machines starts with an empty query
    // and no items.
    val store = remember(client, machine.id) { StoreState(client, scope, null) }
    LaunchedEffect(machine.id) { store.load(machine.id) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every keystroke stores the query and reloads with delayMs = 400.
        AppTextField(store.query, { store.query = it; store.load(machine.id, delayMs = 400) }, Modifier.fillMaxWidth(),
            placeholder = { AppText("Найти коннектор") }, singleLine = true)
        store.error?.let { Notice(text = it, error = true) }
        // The first page's items come first, followed by the ones loadMore appended.
        val items = (store.store?.items ?: emptyList()) + store.more
        // The loading text shows only while there is nothing to list yet.
        if (store.loading && items.isEmpty()) AppText("Загружаю…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Group {
            items.forEachIndexed { i, item ->
                if (i > 0) RowDivider()
                NavRow(title = item.title, subtitle = item.description, icon = Icons.Outlined.Storefront, hue = Hue.Blue) { onInstall(item) }
            }
        }
        // The button shows while fewer items are listed than the store's total and no load is
        // running, for example 20 of 57.
        if (items.size < (store.store?.total ?: 0) && !store.loading) PillButton("Ещё", { store.loadMore(machine.id) }, kind = ButtonKind.Secondary)
    }
}
