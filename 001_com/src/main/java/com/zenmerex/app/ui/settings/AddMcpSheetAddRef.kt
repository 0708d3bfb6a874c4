/*
 * A form for adding MCP servers, either by pasting a JSON config or by filling in one connector's
 * fields. Tapping a tab sets mode, which controls which fields are shown and which ones add()
 * reads. Add runs add(), which builds McpDraft values from the active tab. On success add() passes
 * a non-empty list to onAdd; otherwise it sets error, which shows under the fields. Cancel only
 * calls onDismiss, and dismissing is left to the caller.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONException
import org.json.JSONObject

/**
 * onAdd gets only a non-empty draft list, and it may be called again on each press of Add.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun AddMcpSheet(
    onAdd: (List<McpDraft>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each tab's fields are remembered on their own, so switching tabs keeps what was typed and
    // add() reads only the active tab.
    var mode by remember { mutableStateOf("json") } // json | connector
    var json by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // In connector mode this text is split on whitespace into the executable and its arguments.
    var command by remember { mutableStateOf("npx") }
    var env by remember { mutableStateOf("") }
    // An empty string means no message is shown; add() clears it first, so an old message goes
    // away on each new attempt.
    var error by remember { mutableStateOf("") }

    // Builds the drafts from the active tab and hands them to onAdd, or shows why it can't.
    fun add() {
        error = ""
        val drafts = if (mode == "json") {
            try {
                val root = JSONObject(json)
                // This accepts a wrapper with "mcpServers" or a bare name-to-server map, so
                // {"a":{"url":"u"}} gives one draft named a with url u.
                val servers = root.optJSONObject("mcpServers") ?: root
                // Each key becomes one draft. If a value is not an object, getJSONObject throws
                // JSONException, which is reported as Invalid JSON. Missing strings give "", which
                // ifEmpty turns into null, so an import may set both command and url.
                servers.keys().asSequence().map { key ->
                    val server = servers.getJSONObject(key)
                    McpDraft(
                        name = key,
                        command = server.optString("command").ifEmpty { null },
                        args = server.optJSONArray("args")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(),
                        url = server.optString("url").ifEmpty { null },
                        env = server.optJSONObject("env")?.let { e -> e.keys().asSequence().associateWith { e.getString(it) } } ?: emptyMap(),
                    )
                }.toList()
            } catch (e: JSONException) {
                // Returning here leaves the form open with the typed JSON kept.
                error = "Invalid JSON"
                return
            }
        } else {
            // A name is required only in connector mode; JSON drafts take their names from the
            // keys.
            if (name.isBlank()) {
                error = "Server name is required"
                return
            }
            // For example, "npx -y pkg" becomes ["npx","-y","pkg"]: command npx, args
            // ["-y","pkg"]. A blank command gives an empty list, so the command is null.
            val parts = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A non-blank URL drops the command and args, so the draft has only a URL. Each env
            // line has the form KEY=VALUE, with the split limited to two parts, so "A=b=c" gives A
            // to "b=c". Lines with no "=" are skipped, and for a repeated key toMap keeps the last
            // value.
            listOf(
                McpDraft(
                    name = name.trim(),
                    command = if (url.isBlank()) parts.firstOrNull() else null,
                    args = if (url.isBlank()) parts.drop(1) else emptyList(),
                    url = url.trim().ifEmpty { null },
                    env = env.lines()
                        .mapNotNull { line -> line.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
                        .toMap(),
                )
            )
        }
        // Only JSON mode can get here with nothing, as with {} or {"mcpServers":{}}; connector
        // mode always builds one draft.
        if (drafts.isEmpty()) {
            error = "No servers found"
            return
        }
        onAdd(drafts)
    }

    // This function reference to the local add() is the Add button's click handler.
    val addRef: () -> Unit = ::add

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(ZenmeRexTokens.Space.xl),
        verticalArrangement = Arrangement.spacedBy(ZenmeRexTokens.Space.l),
    ) {
        Text("Add MCP", style = MaterialTheme.type.body1.copy(fontWeight = FontWeight.Bold))

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each pair is a mode key and its label; clicking sets mode, which recomposes with the
            // other set of fields.
            listOf("json" to "Paste JSON", "connector" to "Connector").forEach { pair ->
                val tab = pair.first
                val selected = mode == tab
                Surface(
                    shape = ZenmeRexTokens.Shape.chip,
                    color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.surface,
                    border = BorderStroke(1.dp, if (selected) MaterialTheme.colors.primary else ZenmeRexTokens.InkLine),
                    onClick = { mode = tab },
                ) {
                    Text(
                        pair.second,
                        style = MaterialTheme.type.body2.copy(fontWeight = FontWeight.SemiBold),
                        color = if (selected) MaterialTheme.colors.onPrimary else ZenmeRexTokens.InkMuted,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                    )
                }
            }
        }

        // The placeholder shows the wrapper shape that add() accepts.
        if (mode == "json") HaField("", json, onValueChange = { json = it }, placeholder = """{ "mcpServers": { "n": { "command": "npx", "args": ["-y", "pkg"] } } }""", multiline = true)
        else {
            HaField("Server name", name, onValueChange = { name = it })
            HaField("Command", command, onValueChange = { command = it })
            HaField("URL", url, onValueChange = { url = it })
            HaField("Environment variables", env, onValueChange = { env = it })
        }

        if (error.isNotEmpty()) Text(error, style = MaterialTheme.type.caption.copy(color = ZenmeRexTokens.Error))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ZenmeRexTokens.Space.s)) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
            Button(onClick = addRef, modifier = Modifier.weight(1f)) { Text("Add") }
        }
    }
}
