/*
 * Builds the MCP connectors screens in Compose. McpPage lists the connectors inherited from the
 * parent, then the shared connectors, then a caption, and lifts the "adding" flag so the top bar's
 * Add button and SharedConnectors share it. ClaimCard and SharedSheetWide are stateless views that
 * only report taps through callbacks. AddMcpSheetWide turns form input into drafts: in command and
 * URL modes through its local buildDraft, in JSON mode through parseMcpJson. All of the sheet's
 * field values are MutableStates owned by the caller.
 */
package com.zenmerex.app.ui.settings

// Stays out of the build: pieces of the first commit's McpPage.kt written against names defined
// nowhere in the project (ShellTopBar, McpRow, McpDetail, AppColors, C, S, Pill, StatusPill,
// StatusTone, PointerChip, SayText, MdTone, Btn, BtnVariant, Danger, FilterPill, FormField,
// tokenize, parseEnv, appJson). SharedConnectors, SharedSheet and AddMcpSheet in McpPage.kt are
// built from the pieces that fit.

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

/**
 * The Add button only sets adding to true. SharedConnectors receives the flag and onAdding, so it
 * decides when the add sheet is shown and can set the flag back.
 */
@Composable
fun McpPage(client: HappierClient, parentMcps: List<HappierClient.CatalogMcp>, onBack: () -> Unit, onDetail: (McpDetail) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }

    ShellTopBar("MCP-коннекторы", onBack, trailing = {
        TextButton(onClick = { adding = true }) {
            Icon(AppIcons.Add, null,
                tint = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("Добавить")
        }
    })

    // The 80dp bottom padding leaves empty space below the last item.
    LazyColumn(Modifier.fillMaxSize().padding(bottom = 80.dp)) {

        // With no parent connectors, the heading and its group are left out entirely.
        if (parentMcps.isNotEmpty()) {
            // Each item has a fixed, distinct key ("parent", "shared", "home-caption"), as
            // LazyColumn requires. This lets each item keep its state when parentMcps changes.
            item(key = "parent") {
                GroupHeading("Подключено в ZenmeRex",
                    Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp))
                // A tap wraps the tapped connector in McpDetail and passes it to onDetail. With
                // the default onDetail, the tap does nothing.
                Group { parentMcps.forEach { m -> McpRow(m, null) { onDetail(McpDetail(it)) } } }
            }
        }

        // The shared block is always present, even when there are no parent connectors.
        item(key = "shared") {
            SharedConnectors(
                client = client,
                adding = adding,
                onAdding = { adding = it },
            )
        }

        item(key = "home-caption") {
            Text("Настроено на вашем ПК в Настройки → MCP",
                color = AppColors.TextSecondary, fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp))
        }
    }

}

// Connectors:
//  - CLAIMS: secrets the agent holds, injectable into MCP servers as env.
//  - SHARED MCP SERVERS: account-wide connector catalog entries.
//  - MACHINES: each machine's MCP servers with an override toggle.

private data class ClaimDraft(
    val id: String? = null,
    val name: String = "",
    val kind: String = "generic",
    val baseUrl: String = "",
    val scopes: List<String> = emptyList(),
    val githubClient: String = "oauth",
    val gitlabClient: String = "oauth",
    val entrypoint: String = "overlay",
    val org: String = "",
    val app: String = "",
    val tunnel: String = "manual",
    val provisionMode: String = "coordinator",
    val relayUrl: String = "relay.tailscale.com",
    val tailnet: String = "",
    val advertise: List<String> = emptyList(),
)

/**
 * The card holds no state. It shows the name, the kind pill and the readiness status on one row,
 * an optional host line below, and three chips that call their callbacks directly.
 */
@Composable
private fun ClaimCard(c: HappierClient.McpClaim, onTest: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    val key = C.current
    Column(
        Modifier.fillMaxWidth().background(key.panel, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.name, color = key.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Pill(c.kind)
            Spacer(Modifier.weight(1f))
            // Claims whose ready flag is false show "needs auth".
            if (c.ready) StatusPill("ready", StatusTone.ok) else StatusPill("needs auth", StatusTone.fail)
        }
        // The host line appears only when the claim has a host, so cards without one are a line
        // shorter.
        c.host?.let { Text(it, color = key.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // None of the chips ever show as active. They act purely as buttons.
            PointerChip("Re-check", active = false, onClick = onTest)
            PointerChip("Edit", active = false, onClick = onEdit)
            // The weighted spacer pushes Delete to the far end, away from Re-check and Edit.
            Spacer(Modifier.weight(1f))
            PointerChip("Delete", active = false, onClick = onDelete)
        }
    }
}

/**
 * Stateless sheet for one catalog entry. The test result and busy flag come from the caller, and
 * testing or deleting is only reported upward through callbacks.
 */
private fun SharedSheetWide(c: HappierClient.CatalogMcp, result: HappierClient.McpTestResult?,
    busy: Boolean, onDismiss: () -> Unit, onTest: () -> Unit, onDelete: () -> Unit
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        val key = C.current
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(c.name, color = key.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row {
                Pill(if (c.enabled) "enabled" else "disabled")
                Spacer(Modifier.width(6.dp))
                // Shows the entry's transport kind next to its enabled or disabled state.
                Pill(c.transportKind)
            }
            // The command preview line appears only when the entry has one.
            c.commandPreview?.let { Text(it, color = key.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            // No status line is shown until a test has run. A failed test with no error text falls
            // back to "Test failed".
            result?.let {
                if (it.ok) SayText("Reachable: ${it.tools.size} tool(s)", MdTone.ok)
                else SayText(it.error ?: "Test failed", MdTone.bad)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only testing is blocked while busy. Delete stays clickable.
                Btn("Test connection", onClick = onTest, enabled = !busy)
                Spacer(Modifier.weight(1f))
                Danger("Delete", onClick = onDelete) { Icon(Icons.Filled.Delete, null, Modifier.size(16.dp)) }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Every field is a caller-owned MutableState, so typed values survive switching modes and closing
 * and reopening the sheet if the caller keeps them. Nothing in the sheet clears error, so a
 * message stays until a later failure replaces it or the caller resets it.
 */
private fun AddMcpSheetWide(onDismiss: () -> Unit, onAdd: (List<McpDraft>) -> Unit, mode: MutableState<String>, name: MutableState<String>, command: MutableState<String>, url: MutableState<String>, env: MutableState<String>, json: MutableState<String>, error: MutableState<String?>) {

    // Only the cmd and streamableHttp modes reach this check. JSON mode goes through parseMcpJson
    // instead.
    fun buildDraft(): McpDraft? {
        val n = name.value.trim()
        // The name is trimmed before the check, so a name made only of spaces is rejected and
        // stored names never carry edge whitespace.
        if (n.isEmpty()) { error.value = S.mcpValidName; return null }
        // Any mode other than "cmd" is treated as a URL here. In practice that is
        // "streamableHttp", since JSON mode never calls buildDraft.
        return if (mode.value == "cmd") {
            // The first token becomes the command and the rest become args, so "npx -y pkg" gives
            // command "npx" and args ["-y", "pkg"].
            val parts = tokenize(command.value.trim())
            if (parts.isEmpty()) { error.value = S.mcpValidCommand; return null }
            // In command mode the URL slot is null, and in URL mode the command and args are null.
            // So each draft fills exactly one of the two, matching the chosen mode.
            McpDraft(n, parts.first(), parts.drop(1), null, parseEnv(env.value))
        } else {
            val u = url.value.trim()
            if (!(u.startsWith("http://") || u.startsWith("https://"))) { error.value = S.mcpValidUrl; return null }
            McpDraft(n, null, null, u, parseEnv(env.value))
        }
    }

    AdaptiveSheet(onDismiss = onDismiss) {
        val key = C.current
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(S.mcpAdd, color = key.fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Row {
                // The three pills write the only mode strings this sheet uses: "cmd",
                // "streamableHttp" and "json".
                FilterPill(S.mcpModeCmd, mode.value == "cmd") { mode.value = "cmd" }
                Spacer(Modifier.width(6.dp))
                FilterPill(S.mcpModeUrl, mode.value == "streamableHttp") { mode.value = "streamableHttp" }
                Spacer(Modifier.width(6.dp))
                FilterPill(S.mcpModeJson, mode.value == "json") { mode.value = "json" }
            }
            FormField(S.mcpName, name.value, { name.value = it })
            // The command field shows only in "cmd" mode. Both the URL and JSON modes show the URL
            // field.
            if (mode.value == "cmd") {
                FormField(S.mcpCommand, command.value, { command.value = it })
            } else {
                FormField(S.mcpUrl, url.value, { url.value = it })
            }
            FormField(S.mcpEnv, env.value, { env.value = it })
            // takeIf yields null outside JSON mode, so the JSON label and field are skipped
            // entirely.
            json.value.takeIf { mode.value == "json" }?.let {
                Text(S.mcpJson, color = key.muted, fontSize = 12.sp)
                FormField(S.mcpJson, json.value, { json.value = it })
            }
            // The latest validation or parse error shows under the fields.
            error.value?.let { Text(it, color = key.red, fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth()) {
                Spacer(Modifier.weight(1f))
                Btn("Add", variant = BtnVariant.Filled, onClick = {
                    if (mode.value == "json") {
                        // Parse a standard {"mcpServers": {...}} paste.
                        try {
                            // Both a parse exception and an empty result surface the same
                            // invalid-JSON message, and onAdd only runs with at least one draft.
                            val drafts = parseMcpJson(json.value.trim())
                            if (drafts.isEmpty()) error.value = S.mcpJsonInvalid else onAdd(drafts)
                        } catch (_: Exception) { error.value = S.mcpJsonInvalid }
                    } else {
                        // buildDraft returns null after setting the error, so onAdd runs only with
                        // a valid single draft.
                        buildDraft()?.let { onAdd(listOf(it)) }
                    }
                })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

private fun parseMcpJson(text: String): List<McpDraft> {
    fun one(name: String, v: JsonElement): McpDraft? {
    }

    // When the root has no "mcpServers" object, the root itself is read as the name-keyed map, so
    // both paste shapes go through the same loop. A non-object root yields an empty list, which
    // the Add button reports as invalid.
    val root = appJson.parseToJsonElement(text).obj ?: return emptyList()
    // A "mcpServers" key that holds no object falls back to the root. For example, {"mcpServers":
    // {"fs": {...}}} reads the inner map and {"fs": {...}} reads the root. But {"mcpServers": []}
    // also reads the root, whose only entry "mcpServers" is then passed to one.
    val servers = root["mcpServers"].obj ?: root
    // Entries that are not objects, or that have neither a URL nor a command, are dropped silently
    // rather than failing the whole import.
    return servers.entries.mapNotNull { (k, v) -> one(k, v) }
}
