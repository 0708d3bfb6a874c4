/*
 * Settings screen section for MCP servers shared by every chat: it lists the account's catalog
 * entries, lets the user switch, test and delete each one, and adds new servers from a command
 * line, a URL or pasted JSON. SharedConnectors reads machines and the catalog from HappierClient
 * and owns the section's state: error text, a busy key, a test-result map, the open entry and the
 * entry awaiting delete confirmation. It passes these MutableState holders to the row builders and
 * helper functions, which read and write them through .value, so the composables and the handlers
 * share one state. Only one busy key is held at a time, such as "c:<id>" for a check, "t:<id>" for
 * a switch, "add" or "del". Test results are stored under the same "c:<id>" key. The add sheet
 * keeps its own field states, and addMcpSheetAdd turns them into McpDraft lists or an error
 * message.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.obj
import kotlinx.serialization.json.JsonElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.TileSize
import androidx.compose.material.icons.filled.MoreHoriz
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Switch
import com.zenmerex.app.ui.theme.monoStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.text.font.FontFamily
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.AdaptiveSheet
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.zenmerex.app.ui.ActionRow
import androidx.compose.foundation.layout.navigationBarsPadding
import com.zenmerex.app.ui.AppTextField
import zenmerex.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import com.zenmerex.app.ui.FieldBlock
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.SegmentedControl
import kotlin.text.MatchResult
import com.zenmerex.app.ui.AppIcons

/** Вставленный фрагмент: {"mcpServers":{...}} | {"servers":{...}} | один сервер. */
private fun parseMcpJson(text: String, fallbackName: String): List<McpDraft> {
    // The trimmed text is parsed with HJson. If the root gives no object through obj, this throws
    // IllegalArgumentException. Parse errors from HJson pass through to the caller, and
    // addMcpSheetAdd's runCatching shows them in the sheet.
    val root = HJson.parseToJsonElement(text.trim()).obj
        ?: throw IllegalArgumentException("Ожидается JSON-объект")
    // "mcpServers" is checked before "servers". If "mcpServers" is present but is not an object,
    // obj gives null and "servers" is tried next.
    val servers = root["mcpServers"]?.obj ?: root["servers"]?.obj
    // Three shapes are accepted. A wrapper map is read entry by entry. A single server with
    // command or url at the top level is named from fallbackName, or "server" when that is blank.
    // Anything else is read as a name-to-config map. For example, {"fs":{"command":"npx"}} takes
    // the last branch and yields one draft named fs.
    val items: List<McpDraft> = when {
        servers != null -> servers.entries.mapNotNull { (name, el) -> parseMcpJsonOne(name, el) }
        root["command"] != null || root["url"] != null ->
            listOfNotNull(parseMcpJsonOne(fallbackName.ifBlank { "server" }, root))
        else -> root.entries.mapNotNull { (name, el) -> parseMcpJsonOne(name, el) }
    }
    // An empty result is an error, so the sheet shows a message instead of adding nothing. This
    // covers an empty wrapper map and entries that were all dropped by parseMcpJsonOne.
    if (items.isEmpty()) throw IllegalArgumentException("Серверы не найдены: нужен command или url")
    return items
}


/**
 * Renders the shared-catalog section. The adding flag is hoisted: the caller opens the add sheet,
 * and receives false through onAdding when the sheet is dismissed or submitted.
 */
@Composable
fun SharedConnectors(client: HappierClient, adding: Boolean = false, onAdding: (Boolean) -> Unit = {}) {
    // Jobs launched from this scope are cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    // Read, so a connector added or removed shows at once: the catalog lives in the account settings.
    client.accountSettings.collectAsState().value
    // The first active machine runs the connector tests.
    val checker = rememberSteadyMachines(machines).firstOrNull { it.active }
    // Each state is kept both as a holder and as a delegated var. The holders go to
    // sharedConnectorsRows, which writes through .value, while the lambdas in this function use
    // the vars. Both routes touch the same state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    val resultsState = remember { mutableStateOf<Map<String, HappierClient.McpTestResult>>(emptyMap()) }
    var results by resultsState
    val sharedOpenState = remember { mutableStateOf<HappierClient.CatalogMcp?>(null) }
    var sharedOpen by sharedOpenState
    var confirmDelete by remember { mutableStateOf<HappierClient.CatalogMcp?>(null) }

    // mcpCatalog() is called on every recomposition rather than remembered, so it reflects the
    // account settings collected just above.
    val catalog = client.mcpCatalog()
    // Heading and list appear only when the shared catalog has entries; the error notice shows either way.
    if (catalog.isNotEmpty()) {
        GroupHeading("Во всех чатах ZenmeRex",
            Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp))
        error?.let {
            Notice(it, true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
        }
        Group(modifier = Modifier.padding(top = 0.dp)) {
            // Rows receive the holders themselves, so a switch or "more" tap inside a row updates
            // the state that this function reads.
            sharedConnectorsRows(catalog, scope, client, resultsState, busyState, errorState, sharedOpenState)
        }
    } else {
        error?.let {
            Notice(it, true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
        }
    }

    // The add sheet is shown only while adding is true. Because its field states are remembered
    // inside AddMcpSheet, closing the sheet discards them.
    if (adding) {
        AddMcpSheet(
            { onAdding(false) },
            { drafts ->
                onAdding(false)
                // The sheet is closed before the network call. The add therefore runs after the
                // sheet is gone, and any failure appears in this section's notice rather than in
                // the sheet.
                scope.launch {
                    busy = "add"
                    runCatching { client.addCatalogMcps(drafts) }.onFailure { error = it.message }
                    busy = null
                }
            },
        )
    }

    // A non-null sharedOpen shows the sheet for that entry. The lookup key matches the one used by
    // the rows, so sheet and row show the same result.
    sharedOpen?.let { c ->
        // Test results and busy state are keyed per catalog entry.
        val key = "c:" + c.id
        SharedSheet(
            c,
            results[key],
            busy == key,
            { sharedOpen = null },
            {
                // With no active machine, the tap is ignored and no error is set here.
                val machine = checker ?: return@SharedSheet
                scope.launch {
                    busy = key
                    // The old error is cleared before the test. The new result replaces only this
                    // entry's slot in the map: results {c:1→ok, c:2→ok} plus (c:1→fail) gives
                    // {c:1→fail, c:2→ok}.
                    error = null
                    runCatching { client.testMcp(machine, c) }
                        .onSuccess { results = results + (key to it) }
                        .onFailure { error = it.message }
                    busy = null
                }
            },
            {
                // The sheet's state is cleared before confirmDelete is set, so only one of the
                // sheet and the dialog is open at a time.
                sharedOpen = null
                confirmDelete = c
            },
        )
    }

    // The dialog stays up while confirmDelete holds an entry. Both buttons and outside dismissal
    // clear it.
    confirmDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // The delete uses the "c:<id>" key, the same key as a check. While the
                        // delete runs, that row's CheckLine therefore shows its progress line.
                        busy = "c:" + c.id
                        runCatching { client.deleteCatalogMcp(c) }.onFailure { error = it.message }
                        busy = null
                    }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Отмена") }
            },
            title = { Text(c.name) },
            text = { Text("Коннектор будет удалён из всех чатов.") },
            destructive = true,
        )
    }
}

// Modifier helper that scrolls its element into view when the selected flag is set.
@Composable
fun Modifier.inSight(selected: Boolean): Modifier {
    // The requester is remembered, so the same instance stays attached across recompositions.
    val requester = remember { BringIntoViewRequester() }
    // The effect enters composition when selected becomes true and runs once. If selected turns
    // false and then true again, it is a new effect and scrolls again.
    if (selected) LaunchedEffect(Unit) { requester.bringIntoView() }
    // The requester is attached whether or not the tile is selected, so the modifier chain keeps
    // the same shape.
    return bringIntoViewRequester(requester)
}

// Selectable tile with an icon, an optional online/offline dot, a title and a subtitle.
@Composable
fun PlaceTile(
    title: String,
    sub: String,
    icon: ImageVector,
    online: Boolean?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Offline takes priority over selection. A selected offline tile is still dimmed, while online
    // null or true with selection gives the primary colour.
    val tint = when {
        online == false -> onSurfaceVariant.copy(alpha = 0.55f)
        selected -> MaterialTheme.colorScheme.primary
        else -> onSurfaceVariant
    }
    // inSight is applied outermost, so the requested region is the tile's full bounds including
    // padding. Width is held between 92dp and 120dp, and the tile reports itself as a selected or
    // unselected tab.
    Column(
        modifier = Modifier.inSight(selected).widthIn(min = 92.dp, max = 120.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tint)
            // A null online value means no status dot is drawn at all. Only true or false picks a
            // dot colour.
            if (online != null) {
                val dotColor = if (online) LocalExtraColors.current.success
                else MaterialTheme.colorScheme.outline
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).size(9.dp).clip(CircleShape).background(dotColor),
                )
            }
        }
        // The title takes the dimmed tint only when offline. Otherwise it uses onSurface even when
        // the icon is tinted primary.
        AppText(
            text = title,
            modifier = Modifier.padding(top = 4.dp),
            color = if (online == false) tint else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        AppText(
            text = sub,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/** Плитка иконки подключения; цвет выбирается по имени. */
@Composable
fun ServerTile(name: String, size: Dp = TileSize) = IconTile(
    icon = Icons.Outlined.Hub,
    hue = listOf(Hue.Blue, Hue.Violet, Hue.Green, Hue.Orange, Hue.Pink, Hue.Amber)[
        (name.lowercase().hashCode() and Int.MAX_VALUE) % 6],
    size = size,
)

/**
 * Returns "URL" or "команда", then the env key names after a middle dot, joined by comma and
 * space. For url=null and envKeys=[TOKEN, HOME] the result is "команда · TOKEN, HOME".
 */
private fun kind(url: String?, envKeys: List<String>): String {
    val t = if (url != null) "URL" else "команда"
    val e = envKeys.takeIf { it.isNotEmpty() }?.joinToString()
    return if (e != null) "$t · $e" else t
}

/** «● Работает: N инструментов» / «● Не запускается: причина» / «Проверяю…». */
@Composable
private fun CheckLine(r: HappierClient.McpTestResult?, busy: Boolean) {
    val c = LocalExtraColors.current
    // busy is checked first, so a running re-test shows the spinner instead of the stored result.
    // With neither busy nor a result, nothing is drawn.
    when {
        busy -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            AppText("Проверяю…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 6.dp))
        }
        // A missing toolCount counts as 0, and a missing error shows the generic "ошибка". Long
        // error text is cut at two lines.
        r != null -> AppText(
            if (r.ok) "● Работает: ${tools(r.toolCount ?: 0)}"
            else "● Не запускается: ${r.error ?: "ошибка"}",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall, color = if (r.ok) c.success else c.danger,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Puts the number first, then the word form that ruPlural picks for n from the three given forms.
 */
private fun tools(n: Int) = "$n " + ruPlural(n, "инструмент", "инструмента", "инструментов")

// One catalog MCP server: tile, title, kind, launch details, last test result,
// plus the enable switch and the "more" button. Tapping the row opens the same menu as "more".
@Composable
private fun SharedRow(
    c: HappierClient.CatalogMcp,
    result: HappierClient.McpTestResult?,
    busy: Boolean,
    switching: Boolean,
    onSwitch: (Boolean) -> Unit,
    onMore: () -> Unit,
) {
    // Remote servers show their URL, local ones the command line; blank args are left out.
    val sub = c.url ?: listOfNotNull(c.command, c.args.joinToString(" ").ifBlank { null }).joinToString(" ")
    // The whole row is a button that opens the actions sheet. The end padding is smaller than the
    // start padding because the trailing column holds the controls.
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onMore).padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
        // The tile colour is derived from the displayed title, or the name when the title is null.
        // The same string therefore keeps the same colour in the sheet.
        ServerTile(c.title ?: c.name)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            AppText(c.title ?: c.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            AppText(kind(c.url, c.envKeys), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            AppText(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = monoStyle.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize), modifier = Modifier.padding(top = 2.dp))
            CheckLine(result, busy)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The switch shows c.enabled from the catalog, so it changes only when the catalog
            // updates. It is disabled while this entry's "t:<id>" toggle is running.
            Switch(checked = c.enabled, onCheckedChange = onSwitch, enabled = !switching)
            IconButton(onClick = onMore) {
                Icon(Icons.Filled.MoreHoriz, contentDescription = "更多", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}


@Composable
private fun SharedSheet(c: HappierClient.CatalogMcp, result: HappierClient.McpTestResult?,
    busy: Boolean, onDismiss: () -> Unit, onTest: () -> Unit, onDelete: () -> Unit
) {
    // The adaptive sheet wraps the entry's content. Dismissing it calls onDismiss, which clears
    // sharedOpen in SharedConnectors.
    AdaptiveSheet(onDismissRequest = onDismiss) { SharedSheetAdaptiveContent(c, busy, result, onTest, onDelete) }
}

/**
 * The field states are created here, inside the sheet's composable. Every opening of the add sheet
 * therefore starts with empty fields in "cmd" mode.
 */
@Composable
private fun AddMcpSheet(onDismiss: () -> Unit, onAdd: (List<McpDraft>) -> Unit) {
    val mode = remember { mutableStateOf("cmd") }  // cmd | url | json
    val name = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val env = remember { mutableStateOf("") }
    val json = remember { mutableStateOf("") }
    // This error belongs to the sheet and is separate from the section's error notice. It shows
    // validation and parse failures next to the fields.
    val error = remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        AddMcpSheetContent(mode, name, command, env, url, json, error, onDismiss, onAdd)
    }
}

// Import from JSON: accept a full {"mcpServers": {...}} object or a bare object
// keyed by server name { name: {...} }.
private fun parseMcpJsonOne(name: String, v: JsonElement): McpDraft? {
    // An entry whose value is not an object is skipped and returns null, which the callers drop
    // through mapNotNull.
    val o = v.obj ?: return null
    // "url" is preferred over "serverUrl" when both are present.
    val url = o["url"].str ?: o["serverUrl"].str
    val command = o["command"].str
    // An entry with neither a URL nor a command is not a server and is dropped.
    if (url == null && command == null) return null
    // A missing args array gives an empty list. Elements that do not read as strings are left out,
    // and env values that do not read as strings are left out as well.
    val args = (o["args"].arr ?: emptyList()).mapNotNull { it.str }
    val env = o["env"].obj?.entries?.mapNotNull { (k, ev) -> ev.str?.let { k to it } }?.toMap() ?: emptyMap()
    // If both url and command are present, the draft keeps both.
    return McpDraft(name, command, args, url, env)
}

// This excerpt is one part of the McpPage file. It holds the runner for shared-connector
// operations, the connector test action, the shared-connector row handlers, and the add-MCP
// sheet's state accessors and add logic.
// Members used here that are declared in other parts:
// private fun parseMcpJson(text: String, fallbackName: String): List<McpDraft>
// private fun setSharedError(errorDelegate: MutableState<String?>, s: String?)
// private fun setBusy(busyDelegate: MutableState<String?>, s: String?)
// private fun getResults(resultsDelegate: MutableState<Map<String, HappierClient.McpTestResult>>): Map<String, HappierClient.McpTestResult>
// private fun setResults(resultsDelegate: MutableState<Map<String, HappierClient.McpTestResult>>, map: Map<String, HappierClient.McpTestResult>)
// private fun setSharedOpen(sharedOpenDelegate: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?)
/** Выполняет операцию над shared-коннектором и показывает ошибку. */
private fun sharedConnectorsOp(
    scope: CoroutineScope,
    busyDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    key: String,
    block: suspend () -> Unit,
) {
    // busy is set and the error cleared before the coroutine is launched, so the indicator is in
    // place even before the block starts.
    setBusy(busyDelegate, key); setSharedError(errorDelegate, null)
    scope.launch {
        // Failures become text through ErrorText.of, with "Ошибка" as the fallback. Because
        // runCatching catches the failure, busy is cleared after both success and failure.
        runCatching { block() }.onFailure { setSharedError(errorDelegate, ErrorText.of(it, "Ошибка")) }
        setBusy(busyDelegate, null)
    }
}

/** Проверить коннектор на сервере любого компьютера. */
private fun sharedConnectorsTest(
    checker: MachineInfo?,
    errorDelegate: MutableState<String?>,
    client: HappierClient,
    resultsDelegate: MutableState<Map<String, HappierClient.McpTestResult>>,
    scope: CoroutineScope,
    busyDelegate: MutableState<String?>,
    key: String,
    c: HappierClient.CatalogMcp,
) {
    // Without a checker, an error is shown and nothing is launched, so busy stays as it was.
    if (checker == null) {
        setSharedError(errorDelegate, "Ни один компьютер не в сети — проверить сервер негде"); return
    }
    sharedConnectorsOp(scope, busyDelegate, errorDelegate, key) {
        // The test runs on the checker's id, with "/" when homeDir is null. getResults is read
        // after testMcp returns, so results stored by other checks in the meantime are kept.
        setResults(resultsDelegate, getResults(resultsDelegate) + (key to client.testMcp(checker.id, checker.homeDir ?: "/", c)))
    }
}

/**
 * These read and write pairs over the sheet's holders let non-composable code such as
 * addMcpSheetAdd use field state that the composables observe.
 */
private fun getMode(modeDelegate: MutableState<String>): String = modeDelegate.value

private fun setMode(modeDelegate: MutableState<String>, s: String) { modeDelegate.value = s }

private fun getName(nameDelegate: MutableState<String>): String = nameDelegate.value

private fun setName(nameDelegate: MutableState<String>, s: String) { nameDelegate.value = s }

private fun getCommand(commandDelegate: MutableState<String>): String = commandDelegate.value

private fun setCommand(commandDelegate: MutableState<String>, s: String) { commandDelegate.value = s }

private fun getUrl(urlDelegate: MutableState<String>): String = urlDelegate.value

private fun setUrl(urlDelegate: MutableState<String>, s: String) { urlDelegate.value = s }

private fun getEnv(envDelegate: MutableState<String>): String = envDelegate.value

private fun setEnv(envDelegate: MutableState<String>, s: String) { envDelegate.value = s }

private fun getJson(jsonDelegate: MutableState<String>): String = jsonDelegate.value

private fun setJson(jsonDelegate: MutableState<String>, s: String) { jsonDelegate.value = s }

private fun getAddError(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun setAddError(errorDelegate: MutableState<String?>, s: String?) { errorDelegate.value = s }

/** Собирает черновики MCP из полей листа: JSON-конфиг, URL-коннектор или команда. */
internal fun addMcpSheetAdd(
    onAdd: (List<McpDraft>) -> Unit,
    modeDelegate: MutableState<String>,
    jsonDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    urlDelegate: MutableState<String>,
    commandDelegate: MutableState<String>,
    envDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
) {
    // Every validation failure throws: error() throws IllegalStateException and the JSON parser
    // throws IllegalArgumentException. runCatching catches both, so onAdd runs only with a
    // complete draft list and otherwise the message lands in the sheet's error.
    runCatching {
        // Any mode other than "json" or "url" is handled as a command.
        when (getMode(modeDelegate)) {
            "json" -> parseMcpJson(getJson(jsonDelegate), getName(nameDelegate))
            "url" -> {
                // The name is checked for blankness but is stored as typed, without trimming. The
                // URL is trimmed before the check and before it is stored.
                if (getName(nameDelegate) .isBlank()) error("Укажите имя")
                if (getUrl(urlDelegate).trim().isBlank()) error("Укажите URL")
                listOf(McpDraft(name = getName(nameDelegate), command = null, args = emptyList(), url = getUrl(urlDelegate).trim(), env = emptyMap()))
            }
            else -> {
                // Tokens are either double-quoted runs, taken without their quotes, or runs of
                // non-space text. `npx -y "my dir" --port 3000` gives [npx, -y, my dir, --port,
                // 3000]. A pair of empty quotes gives an empty token.
                val tokens = Regex("\"([^\"]*)\"|(\\S+)").findAll(getCommand(commandDelegate).trim())
                    .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                    .toList()
                // In command mode the command is checked before the name, so with both empty the
                // command error is shown.
                if (tokens.isEmpty()) error("Укажите команду")

                // Lines without '=' are skipped, which includes empty lines. limit = 2 keeps later
                // '=' in the value, so "TOKEN = a=b" gives TOKEN → "a=b". With duplicate keys,
                // toMap keeps the last one.
                val e = getEnv(envDelegate).lines().mapNotNull { line ->
                    // trim обеих частей — иначе пробел в "TOKEN = value"
                    // уезжает в имя переменной окружения.
                    val kv = line.split('=', limit = 2)
                    if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
                }.toMap()
                if (getName(nameDelegate) .isBlank()) error("Укажите имя")
                // The first token becomes the command and the rest become args, in order.
                listOf(McpDraft(name = getName(nameDelegate), command = tokens.first(), args = tokens.drop(1), url = null, env = e))
            }
        }
    }.onSuccess(onAdd).onFailure { setAddError(errorDelegate, ErrorText.of(it)) }
}

/** Обработчик переключателя, который ничего не делает. */
private fun ignoreSharedToggle(it: Boolean) = Unit

/** Включение/выключение разделяемого коннектора. */
private fun sharedConnectorsSwitch(
    c: HappierClient.CatalogMcp,
    client: HappierClient,
    scope: CoroutineScope,
    busyDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    on: Boolean,
) {
    // The "t:<id>" key is what SharedRow compares to disable this entry's switch while the request
    // runs.
    sharedConnectorsOp(scope, busyDelegate, errorDelegate, "t:${c.id}") { client.setSharedMcpEnabled(c, on) }
}

/** Открывает карточку разделяемого коннектора. */
private fun sharedConnectorsOpenSheet(
    c: HappierClient.CatalogMcp,
    sharedOpenDelegate: MutableState<HappierClient.CatalogMcp?>,
) {
    // Setting the holder is enough: SharedConnectors shows SharedSheet whenever this state is
    // non-null.
    setSharedOpen(sharedOpenDelegate, c)
}

// Members declared elsewhere in this file and used here:
// @Composable private fun SharedRow(c: HappierClient.CatalogMcp, result: HappierClient.McpTestResult?, busy: Boolean, switching: Boolean, onSwitch: (Boolean) -> Unit, onMore: () -> Unit)
// private fun sharedConnectorsBusy(busy: MutableState<String?>): String
// private fun sharedConnectorsResults(results: MutableState<Map<String, HappierClient.McpTestResult>>): Map<String, HappierClient.McpTestResult>
// private fun sharedConnectorsSetSharedOpen(sharedOpen: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?)
// private fun sharedConnectorsSetConfirmDelete(confirmDelete: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?)
// private fun sharedConnectorsOp(scope: CoroutineScope, busy: MutableState<String?>, error: MutableState<String?>, key: String, block: suspend () -> Unit)
// private fun sharedConnectorsSwitch(c: HappierClient.CatalogMcp, client: HappierClient, scope: CoroutineScope, busy: MutableState<String?>, error: MutableState<String?>, on: Boolean)
// private fun sharedConnectorsOpenSheet(c: HappierClient.CatalogMcp, sharedOpen: MutableState<HappierClient.CatalogMcp?>)
// private fun sharedConnectorsTest(checker: MachineInfo, error: MutableState<String?>, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, scope: CoroutineScope, busy: MutableState<String?>, key: String, c: HappierClient.CatalogMcp)
// private fun tools(n: Int): String

// --- Подключения (shared) --------------------------------------------------

// One row per shared connector; "c:" marks a running check, "t:" a running switch.
@Composable
private fun ColumnScope.sharedConnectorsRows(mcps: List<HappierClient.CatalogMcp>, scope: CoroutineScope, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, busy: MutableState<String?>, error: MutableState<String?>, sharedOpen: MutableState<HappierClient.CatalogMcp?>) {
    // Each entry gets its own "c:<id>" key. The busy value is compared with it for the checking
    // line, and with "t:<id>" for the switch.
    mcps.forEach { c ->
        val caseKey = "c:" + c.id
        val r = sharedConnectorsResults(results)[caseKey]
        SharedRow(
            c = c,
            result = r,
            busy = sharedConnectorsBusy(busy) == caseKey,
            switching = sharedConnectorsBusy(busy) == ("t:" + c.id),
            onSwitch = { on ->
                sharedConnectorsSwitch(c, client, scope, busy, error, on)
            },
            onMore = { sharedConnectorsOpenSheet(c, sharedOpen) },
        )
    }
}

/**
 * The sheet is closed first, and the saves then run under the "add" busy key with the shared error
 * handling.
 */
private fun sharedConnectorsAdd(onAdding: (Boolean) -> Unit, client: HappierClient, scope: CoroutineScope, busy: MutableState<String?>, error: MutableState<String?>, drafts: List<HappierClient.AddDraft>) {
    onAdding(false)
    sharedConnectorsOp(scope, busy, error, "add") { sharedConnectorsAddDrafts(drafts, client) }
}

/**
 * The drafts are saved one by one in list order. A failure stops the loop, so drafts before it
 * stay saved and the rest are not sent. Each saved entry takes its id as title, with scope
 * "profile" and scopeHint "home".
 */
private suspend fun sharedConnectorsAddDrafts(drafts: List<HappierClient.AddDraft>, client: HappierClient) {
    drafts.forEach { d ->
        client.saveMcp(
            id = d.id,
            title = d.id,
            scopeHint = "home",
            environmentVariables = d.environmentVariables,
            scope = "profile",
            profileId = d.profileId,
        )
    }
}

private fun sharedConnectorsRunTest(key: String, c: HappierClient.CatalogMcp, checker: MachineInfo, error: MutableState<String?>, client: HappierClient, results: MutableState<Map<String, HappierClient.McpTestResult>>, scope: CoroutineScope, busy: MutableState<String?>) {
    sharedConnectorsTest(checker, error, client, results, scope, busy, key, c)
}

// Closes the sheet and asks for confirmation before deleting.
private fun sharedConnectorsAskDelete(c: HappierClient.CatalogMcp, sharedOpen: MutableState<HappierClient.CatalogMcp?>, confirmDelete: MutableState<HappierClient.CatalogMcp?>) {
    sharedConnectorsSetSharedOpen(sharedOpen, null)
    sharedConnectorsSetConfirmDelete(confirmDelete, c)
}

/**
 * The dialog state is cleared first. The delete runs under "del", which no row compares against,
 * so no row shows a progress indicator for it.
 */
private fun sharedConnectorsConfirmDelete(confirmDelete: MutableState<HappierClient.CatalogMcp?>, client: HappierClient, c: HappierClient.CatalogMcp, scope: CoroutineScope, busy: MutableState<String?>, error: MutableState<String?>) {
    sharedConnectorsSetConfirmDelete(confirmDelete, null)
    sharedConnectorsOp(scope, busy, error, "del") { sharedConnectorsDeleteRemote(client, c) }
}

private suspend fun sharedConnectorsDeleteRemote(client: HappierClient, toDelete: HappierClient.CatalogMcp) {
    // Only "profile" keeps its scope and scopeRef. Any other scope maps to "global" with a null
    // reference. For example, scope "profile" with scopeRef "p1" calls deleteMcp(id, "profile",
    // "p1"), and scope "machine" calls deleteMcp(id, "global", null).
    client.deleteMcp(toDelete.id, if (toDelete.scope == "profile") "profile" else "global", if (toDelete.scope == "profile") toDelete.scopeRef else null)
}

@Composable
private fun sharedConnectorsDeleteButton(scope: CoroutineScope, client: HappierClient, c: HappierClient.CatalogMcp, confirmDelete: MutableState<HappierClient.CatalogMcp?>, busy: MutableState<String?>, error: MutableState<String?>) {
    TextButton({ sharedConnectorsConfirmDelete(confirmDelete, client, c, scope, busy, error) }) { AppText("Удалить") }
}

@Composable
private fun sharedConnectorsCancelButton(confirmDelete: MutableState<HappierClient.CatalogMcp?>) {
    TextButton({ sharedConnectorsSetConfirmDelete(confirmDelete, null) }) { AppText("Отмена") }
}

@Composable
private fun deleteTitle(c: HappierClient.CatalogMcp) {
    // The title falls back to name, as the rows do, and is set in guillemets.
    AppText("Удалить «${c.title ?: c.name}»?")
}

/**
 * Writes the selected flag onto the given semantics receiver.
 */
private fun placeTileSemantics(sel: Boolean, m: SemanticsPropertyReceiver) {
    m.selected = sel
}

@Composable
private fun sharedRowMoreIcon(c: HappierClient.CatalogMcp) {
    // The description includes the entry's display name, so screen readers can tell the rows'
    // buttons apart.
    Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = "Действия с «${c.title ?: c.name}»")
}

/**
 * The subtitle shows the stored result first and falls back to "Проверяю…" only when no result
 * exists. This is the reverse of CheckLine, so during a re-test the sheet keeps the old result
 * while the action is disabled.
 */
@Composable
private fun ColumnScope.sharedSheetActions(busy: Boolean, result: HappierClient.McpTestResult?, onTest: () -> Unit, onDelete: () -> Unit) {
    ActionRow(
        title = "Проверить",
        icon = Icons.Outlined.Refresh,
        subtitle = (
            result?.let { if (it.ok) "Работает: ${tools(it.toolCount ?: 0)}" else "Не запускается: ${it.error ?: "ошибка"}" }
                ?: if (busy) "Проверяю…" else null
            ),
        enabled = !busy,
        onClick = onTest,
    )
    // The delete action has no enabled guard, so it can be tapped while a check is running.
    ActionRow(
        title = "Удалить из общих",
        icon = Icons.Outlined.DeleteOutline,
        danger = true,
        onClick = onDelete,
    )
}

// Sheet content for an MCP server: its title row, its command line or URL
// with its environment keys, and the group with the test and delete actions.
@Composable
private fun ColumnScope.SharedSheetAdaptiveContent(
    c: HappierClient.CatalogMcp,
    busy: Boolean,
    result: HappierClient.McpTestResult?,
    onTest: () -> Unit,
    onDelete: () -> Unit,
) {
    // The bottom and navigation-bar paddings are applied after the horizontal one, so the actions
    // stay above the system navigation bar.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding(),
    ) {
        Row(modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same tile is drawn at 52dp, with its colour taken from the same string as in the
            // row.
            ServerTile(c.title ?: c.name, 52.dp)
            Column(modifier = Modifier.padding(start = 14.dp)) {
                AppText(
                    c.title ?: c.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // URL, or else the command with its arguments, followed by the environment keys if any
                AppText(
                    (c.url
                        ?: listOfNotNull(c.command, c.args.joinToString(" ").takeIf { it.isNotBlank() }).joinToString(" ")) +
                        (c.envKeys.takeIf { it.isNotEmpty() }?.let { " \u00b7 " + it.joinToString() } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = monoStyle.copy(fontSize = MaterialTheme.typography.labelMedium.fontSize),
                )
            }
        }
        // Both actions sit inside one Group below the header.
        Group { sharedSheetActions(busy, result, onTest, onDelete) }
    }
}

// Switching the input mode also clears any earlier error.
private fun selectMode(modeState: MutableState<String>, errorState: MutableState<String?>, mode: String) {
    // Only the mode and the error change here. Field text is kept, so switching back shows what
    // was typed.
    modeState.value = mode
    errorState.value = null
}

@Composable
private fun NameField(nameState: MutableState<String>) {
    AppTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_name_hint)) },
        singleLine = true,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun CommandField(commandState: MutableState<String>) {
    AppTextField(
        value = commandState.value,
        onValueChange = { commandState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_command_hint)) },
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun EnvField(envState: MutableState<String>) {
    AppTextField(
        value = envState.value,
        onValueChange = { envState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_env_hint)) },
        minLines = 2,
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun UrlField(urlState: MutableState<String>) {
    AppTextField(
        value = urlState.value,
        onValueChange = { urlState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_url_hint)) },
        singleLine = true,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun JsonField(jsonState: MutableState<String>, errorState: MutableState<String?>) {
    // Each edit clears the sheet's error, and the field is marked in error while any error is
    // shown. The other fields do not clear the error on edit.
    AppTextField(
        value = jsonState.value,
        onValueChange = { jsonState.value = it; errorState.value = null },
        minLines = 5,
        isError = errorState.value != null,
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

/** Поля добавления сервера по режиму (cmd/url/json): имя вне режима json, поля режима и текст ошибки. */
@Composable
private fun addMcpFields(
    mode: MutableState<String>, name: MutableState<String>, command: MutableState<String>,
    env: MutableState<String>, url: MutableState<String>, json: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The name field is hidden in json mode. addMcpSheetAdd still passes the name value as the
        // fallback name for a single-server object, so text typed earlier in another mode is used
        // there.
        if (mode.value != "json") FieldBlock("Имя (латиница, цифры, - и _)") { NameField(name) }
        // Any mode value other than "cmd" or "url" shows the JSON field.
        when (mode.value) {
            "cmd" -> {
                FieldBlock("Команда с аргументами") { CommandField(command) }
                FieldBlock("Переменные, по одной: KEY=value") { EnvField(env) }
            }
            "url" -> FieldBlock("URL сервера") { UrlField(url) }
            else -> FieldBlock("""{"mcpServers": {…}}""") { JsonField(json, error) }
        }
        // The error text is shown under the fields whatever the mode.
        error.value?.let {
            AppText(it, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ColumnScope.AddMcpSheetContent(
    modeState: MutableState<String>,
    nameState: MutableState<String>,
    commandState: MutableState<String>,
    envState: MutableState<String>,
    urlState: MutableState<String>,
    jsonState: MutableState<String>,
    errorState: MutableState<String?>,
    onDismiss: () -> Unit,
    onSubmit: (List<McpDraft>) -> Unit
) {
    // The column scrolls, so a long JSON field or the env field can grow past the sheet's height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding()
    ) {
        AppText("Новый MCP-сервер", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, bottom = 12.dp))

        // Each pair maps the mode key stored in modeState to its segment label.
        val options = listOf(
            "cmd" to "Команда",
            "url" to "URL",
            "json" to "JSON"
        )

        // The remembered handler needs no keys: it captures only holders that are remembered in
        // AddMcpSheet and stay the same while the sheet is open.
        SegmentedControl(
            segments = options,
            selected = getMode(modeState),
            modifier = Modifier.fillMaxWidth(),
            height = 44.dp,
            onSelect = remember { { selected: String -> selectMode(modeState, errorState, selected) } }
        )

        CardSurface(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            addMcpFields(modeState, nameState, commandState, envState, urlState, jsonState, errorState)
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PillButton(
                "Отмена",
                onClick = onDismiss,
                variant = ButtonKind.Secondary,
                size = ButtonSize.Large,
                modifier = Modifier.weight(1f)
            )
            // The handler captures the holders, not their values, so a click reads the fields as
            // they are at that moment. It is rebuilt only when onSubmit changes.
            PillButton(
                "Добавить",
                onClick = remember(onSubmit) {
                    { addMcpSheetAdd(onSubmit, modeState, jsonState, nameState, urlState, commandState, envState, errorState) }
                },
                size = ButtonSize.Large,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Returns group 1 of the match, or group 2 when group 1 is empty.
private fun firstNonEmptyGroup(match: MatchResult): String {
    // Gives the quoted text when group 1 matched, or else the bare token. For `"a b"` it returns a
    // b, and for `x` group 1 is empty so it returns x.
    val g1 = match.groupValues[1]
    return if (g1.isNotEmpty()) g1 else match.groupValues[2]
}

private fun setSharedError(errorDelegate: MutableState<String?>, s: String?) { errorDelegate.value = s }

private fun setBusy(busyDelegate: MutableState<String?>, s: String?) { busyDelegate.value = s }

private fun getResults(resultsDelegate: MutableState<Map<String, HappierClient.McpTestResult>>): Map<String, HappierClient.McpTestResult> =
    resultsDelegate.value

private fun setResults(resultsDelegate: MutableState<Map<String, HappierClient.McpTestResult>>, map: Map<String, HappierClient.McpTestResult>) {
    resultsDelegate.value = map
}

private fun setSharedOpen(sharedOpenDelegate: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?) {
    sharedOpenDelegate.value = mcp
}

/**
 * This is null when no operation runs, so every key comparison in the rows is false.
 */
private fun sharedConnectorsBusy(busy: MutableState<String?>): String? = busy.value

private fun sharedConnectorsResults(results: MutableState<Map<String, HappierClient.McpTestResult>>): Map<String, HappierClient.McpTestResult> =
    results.value

private fun sharedConnectorsSetSharedOpen(sharedOpen: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?) {
    sharedOpen.value = mcp
}

private fun sharedConnectorsSetConfirmDelete(confirmDelete: MutableState<HappierClient.CatalogMcp?>, mcp: HappierClient.CatalogMcp?) {
    confirmDelete.value = mcp
}
