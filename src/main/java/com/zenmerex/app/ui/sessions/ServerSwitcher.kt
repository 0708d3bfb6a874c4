/*
 * Shows a tappable header with the current server's name, a connection dot and a one-line status,
 * and opens a server-and-computer picker from it. Wide windows get a dropdown menu and narrow ones
 * a sheet, and both are filled by ServerRows and ActionRows. Choosing a computer writes a
 * per-account machine filter into prefs, which the header reads back when prefs.version changes.
 * Local flags for open, renaming and connecting decide whether the menu, the rename dialog or the
 * phone-pairing sheet is shown.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MachineLink
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.windowClass
import com.zenmerex.app.ui.settings.ConnectPhoneSheet
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import com.zenmerex.app.ui.theme.LocalExtraColors

import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Connected maps to success and AuthFailed to danger, and every other state, such as Connecting,
 * maps to warning. It reads LocalExtraColors, so it can only be called during composition.
 */
@Composable
fun connColor(conn: ConnState): Color = when (conn) {
    ConnState.Connected -> LocalExtraColors.current.success
    ConnState.AuthFailed -> LocalExtraColors.current.danger
    else -> LocalExtraColors.current.warning
}

/**
 * The server connection is checked first, so a machine flagged active still reads "нет связи с
 * сервером" while the server is unreachable. An inactive machine shows MachineLink.note when one
 * exists, or "не в сети" otherwise.
 */
fun machineStatus(m: MachineInfo, conn: ConnState): String = when {
    conn != ConnState.Connected -> "нет связи с сервером"
    m.active -> "в сети"
    else -> MachineLink.note(m) ?: "не в сети"
}

/** Шапка с именем сервера и коротким статусом; по тапу — меню или шторка: переключение серверов и
 *  фильтра «все машины / конкретный ПК» + подключить телефон к этому серверу по QR + добавить новый сервер. */
@Composable
fun ServerSwitcher(
    client: HappierClient,
    prefs: AppPrefs,
    servers: Servers?,
    modifier: Modifier = Modifier,
    openInitially: Boolean = false,
) {
    val conn by client.connection.collectAsState()
    val machines by client.machines.collectAsState()
    // When servers is null, an empty flow is remembered so collectAsState gets the same source on
    // every recomposition and list stays empty.
    val list by (servers?.list ?: remember { MutableStateFlow<List<ServerEntry>>(emptyList()) }).collectAsState()
    val activeId by (servers?.activeId ?: remember { MutableStateFlow<String?>(null) }).collectAsState()
    // prefsVersion is used only as a remember key, so that a prefs change causes the filter to be
    // read again.
    val prefsVersion by prefs.version.collectAsState()
    // A null activeId becomes an empty string, and that string is the key for the machine filter
    // in prefs.
    val account = activeId.orEmpty()
    // A null filter means all computers, and otherwise it holds a machine id.
    val filter = remember(prefsVersion, account) { prefs.machineFilter(account) }
    val active = list.find { it.id == activeId }
    // If no entry matches activeId, the name falls back to the default derived from the client's
    // own server URL.
    val name = active?.name ?: Accounts.defaultName(client.creds.serverUrl)
    val live = rememberSteadyMachines(machines)
    // The filtered machine is looked up in the raw machines map, not in live. If that id is
    // missing, filtered is null and the subtitle falls through to the single-machine or count
    // cases.
    val filtered = filter?.let { machines[it] }
    var open by remember { mutableStateOf(openInitially) }
    var renaming by remember { mutableStateOf<ServerEntry?>(null) }
    var connecting by remember { mutableStateOf(false) }
    // Connection problems take precedence over machine details. With a connection and no filter,
    // three computers of which two are active give "компьютеров: 3, в сети 2".
    val subtitle = when {
        conn == ConnState.Connecting -> "подключение…"
        conn == ConnState.AuthFailed -> "сервер не принял вход"
        conn != ConnState.Connected -> "нет связи с сервером"
        filtered != null -> "${filtered.host} · ${machineStatus(filtered, conn)}"
        live.size == 1 -> "${live[0].host} · ${machineStatus(live[0], conn)}"
        else -> "компьютеров: ${live.size}, в сети ${live.count { it.active }}"
    }
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { open = true }.padding(horizontal = 10.dp, vertical = 6.dp).semantics {
                contentDescription = "Сервер $name, $subtitle"
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(connColor(conn)))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                AppText(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Outlined.ExpandMore, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Широкое окно — выпадающее меню, иначе — шторка.
        if (windowClass().sheetsAsDialogs) {
            // The dropdown is always composed and shown by the open flag, while the sheet below is
            // composed only while open is true. Both receive a close lambda that resets open.
            DropdownMenu(open, onDismissRequest = { open = false }, modifier = Modifier.widthIn(min = 300.dp)) {
                ServerRows(list, account, name, client, servers, filter, prefs, live, activeId, conn) { open = false }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                ActionRows(servers, active, { connecting = true }, { renaming = it }) { open = false }
            }
        } else if (open) {
            AdaptiveSheet(onDismiss = { open = false }) {
                AppText("Серверы и компьютеры", modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp), style = MaterialTheme.typography.titleLarge)
                // weight with fill = false lets the scrolling column shrink to its content but not
                // grow past the sheet's available height.
                androidx.compose.foundation.layout.Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp),
                ) {
                    Group { ServerRows(list, account, name, client, servers, filter, prefs, live, activeId, conn) { open = false } }
                    Group { ActionRows(servers, active, { connecting = true }, { renaming = it }) { open = false } }
                }
            }
        }
    }
    // The pairing sheet and rename dialog sit outside the Box, so they outlive the menu.
    // ActionRows closes the menu before setting these flags.
    if (connecting) ConnectPhoneSheet(client = client, onDone = { connecting = false })
    val ren = renaming
    if (ren != null) {
        // The field is remembered per server id, so renaming a different server starts from that
        // server's current name.
        var text by remember(ren.id) { mutableStateOf(ren.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { AppText("Имя сервера") },
            text = { AppTextField(value = text, onValueChange = { text = it }, singleLine = true, placeholder = { AppText(Accounts.defaultName(ren.url)) }) },
            confirmButton = { TextButton(onClick = { servers?.rename(ren.id, text); renaming = null }) { AppText("Сохранить") } },
            dismissButton = { TextButton(onClick = { renaming = null }) { AppText("Отмена") } },
        )
    }
}

/**
 * If parsing throws or yields no host, as with a string that has no scheme, the whole input string
 * is returned.
 */
private fun host(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

@Composable
private fun MenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    indent: Boolean = false,
    dot: Color? = null,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    // Rows are at least 48dp tall, and indented rows start at 40dp so that computers line up under
    // their server.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick)
            .padding(start = if (indent) 40.dp else 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional status dot is overlaid on the icon's bottom-end corner.
        Box {
            Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            if (dot != null) {
                Box(Modifier.align(Alignment.BottomEnd).size(8.dp).clip(CircleShape).background(dot))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AppText(title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle is capped at one line without an ellipsis.
            if (subtitle != null) AppText(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        if (checked) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun ServerRows(list: List<ServerEntry>, account: String, name: String, client: HappierClient, servers: Servers?, filter: String?, prefs: AppPrefs, live: List<MachineInfo>, activeId: String?, conn: ConnState, close: () -> Unit) {
    // серверы + машины текущего сервера
    for (s in list.ifEmpty { listOf(ServerEntry(account, name, client.creds.serverUrl)) }) {
        // When the saved list is empty, one entry is built from the account, name and client URL,
        // and it counts as active. This keeps the current connection and its computers visible.
        val isActive = s.id == activeId || list.isEmpty()
        // Only the active server reports the live connection state, and the other servers invite a
        // switch.
        val sub = if (isActive) "${host(s.url)} · ${when (conn) { ConnState.Connected -> "на связи"; ConnState.AuthFailed -> "вход отклонён"; ConnState.Connecting -> "подключение…"; else -> "нет связи" }}"
                  else "${host(s.url)} · переключиться"
        val dot = if (isActive) connColor(conn) else MaterialTheme.colorScheme.outline
        MenuRow(Icons.Outlined.Lan, s.name, sub, dot = dot, checked = isActive) {
            // Tapping the already active server does nothing and leaves the menu open. Any other
            // server switches and closes the menu.
            if (!isActive) { servers?.switchTo(s.id); close() }
        }
        // Computers are listed only under the active server, because live comes from the current
        // client.
        if (isActive) {
            // This row is checked when no filter is set, and tapping it clears the filter for this
            // account.
            MenuRow(Icons.Outlined.Computer, "Все компьютеры", "чаты со всех компьютеров сервера", indent = true, checked = filter == null) { prefs.setMachineFilter(account, null); close() }
            for (m in live) {
                // The green dot requires both a server connection and an active machine, and any
                // other case gets the outline color.
                val mDot = if (conn == ConnState.Connected && m.active) LocalExtraColors.current.success else MaterialTheme.colorScheme.outline
                MenuRow(Icons.Outlined.Computer, m.host, machineStatus(m, conn), indent = true, dot = mDot, checked = filter == m.id) { prefs.setMachineFilter(account, m.id); close() }
            }
        }
    }
}

@Composable
private fun ActionRows(servers: Servers?, active: ServerEntry?, onConnectPhone: () -> Unit, onRename: (ServerEntry) -> Unit, close: () -> Unit) {
    // Phone pairing is offered even without a servers object. The menu closes first, then the
    // callback runs.
    MenuRow(Icons.Outlined.QrCode2, "Подключить телефон", "войти на телефоне в этот аккаунт по QR-коду", dot = null) { close(); onConnectPhone() }
    // Without servers, the rename and add rows are not shown.
    if (servers == null) return
    // Renaming appears only when activeId matches a saved entry.
    if (active != null) MenuRow(Icons.Outlined.DriveFileRenameOutline, "Переименовать «${active.name}»", null, dot = null) { close(); onRename(active) }
    MenuRow(Icons.Outlined.Add, "Добавить сервер…", "по QR-коду или ключу восстановления", dot = null) { close(); servers.addServer() }
}
