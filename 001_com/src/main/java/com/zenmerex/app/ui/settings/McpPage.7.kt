package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import kotlinx.serialization.json.JsonElement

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
 * Drafts from the form set either command and args or url, never both, and leave the other side
 * null. JSON imports may set both.
 */
private data class McpDraft(
    val name: String,
    val command: String?,
    val args: List<String>?,
    val url: String?,
    val env: Map<String, String>?,
)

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
        c.host?.let { Text(it, color = key.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PointerChip("Re-check", active = false, onClick = onTest)
            PointerChip("Edit", active = false, onClick = onEdit)
            Spacer(Modifier.weight(1f))
            PointerChip("Delete", active = false, onClick = onDelete)
        }
    }
}

@Composable
private fun SharedSheet(c: HappierClient.CatalogMcp, result: HappierClient.McpTestResult?,
    busy: Boolean, onDismiss: () -> Unit, onTest: () -> Unit, onDelete: () -> Unit
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        val key = C.current
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(c.name, color = key.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row {
                Pill(if (c.enabled) "enabled" else "disabled")
                Spacer(Modifier.width(6.dp))
                Pill(c.transportKind)
            }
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

@Composable
private fun AddMcpSheet(onDismiss: () -> Unit, onAdd: (List<McpDraft>) -> Unit) {
    val mode = remember { mutableStateOf("cmd") }  // cmd | streamableHttp | json
    val name = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val env = remember { mutableStateOf("") }
    val json = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    // Only the cmd and streamableHttp modes reach this check. JSON mode goes through parseMcpJson
    // instead.
    fun buildDraft(): McpDraft? {
        val n = name.value.trim()
        // The name is trimmed before the check, so a name made only of spaces is rejected and
        // stored names never carry edge whitespace.
        if (n.isEmpty()) { error.value = S.mcpValidName; return null }
        return if (mode.value == "cmd") {
            // The first token becomes the command and the rest become args, so "npx -y pkg" gives
            // command "npx" and args ["-y", "pkg"].
            val parts = tokenize(command.value.trim())
            if (parts.isEmpty()) { error.value = S.mcpValidCommand; return null }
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
                FilterPill(S.mcpModeCmd, mode.value == "cmd") { mode.value = "cmd" }
                Spacer(Modifier.width(6.dp))
                FilterPill(S.mcpModeUrl, mode.value == "streamableHttp") { mode.value = "streamableHttp" }
                Spacer(Modifier.width(6.dp))
                FilterPill(S.mcpModeJson, mode.value == "json") { mode.value = "json" }
            }
            FormField(S.mcpName, name.value, { name.value = it })
            if (mode.value == "cmd") {
                FormField(S.mcpCommand, command.value, { command.value = it })
            } else {
                FormField(S.mcpUrl, url.value, { url.value = it })
            }
            FormField(S.mcpEnv, env.value, { env.value = it })
            json.value.takeIf { mode.value == "json" }?.let {
                Text(S.mcpJson, color = key.muted, fontSize = 12.sp)
            }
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
                        buildDraft()?.let { onAdd(listOf(it)) }
                    }
                })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

// Import from JSON: accept a full {"mcpServers": {...}} object or a bare object
// keyed by server name { name: {...} }.
private fun parseMcpJson(text: String): List<McpDraft> {
    fun one(name: String, v: JsonElement): McpDraft? {
        val o = v.obj ?: return null
        // "url" wins over "serverUrl" when both are strings. A draft may carry both a URL and a
        // command, since neither excludes the other here.
        val url = o["url"].str ?: o["serverUrl"].str
        val command = o["command"].str
        if (url == null && command == null) return null
        // Non-string args are skipped, so ["-y", 3, "pkg"] becomes ["-y", "pkg"].
        val args = (o["args"].arr ?: emptyList()).mapNotNull { it.str }
        // Env entries with non-string values are dropped. A missing or non-object "env" gives an
        // empty map, not null.
        val env = o["env"].obj?.entries?.mapNotNull { (k, ev) -> ev.str?.let { k to it } }?.toMap() ?: emptyMap()
        return McpDraft(name, command, args, url, env)
    }

    // When the root has no "mcpServers" object, the root itself is read as the name-keyed map, so
    // both paste shapes go through the same loop. A non-object root yields an empty list, which
    // the Add button reports as invalid.
    val root = appJson.parseToJsonElement(text).obj ?: return emptyList()
    val servers = root["mcpServers"].obj ?: root
    // Entries that are not objects, or that have neither a URL nor a command, are dropped silently
    // rather than failing the whole import.
    return servers.entries.mapNotNull { (k, v) -> one(k, v) }
}
