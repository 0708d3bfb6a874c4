package com.zenmerex.app.ui.settings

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

    LazyColumn(Modifier.fillMaxSize().padding(bottom = 80.dp)) {

        // With no parent connectors, the heading and its group are left out entirely.
        if (parentMcps.isNotEmpty()) {
            item(key = "parent") {
                GroupHeading("Подключено в ZenmeRex",
                    Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp))
                Group { parentMcps.forEach { m -> McpRow(m, null) { onDetail(McpDetail(it)) } } }
            }
        }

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

@Composable
fun SharedConnectors(client: HappierClient, adding: Boolean = false, onAdding: (Boolean) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    client.accountSettings.collectAsState()
    // The first active machine runs the connector tests.
    val checker = rememberSteadyMachines(machines).firstOrNull { it.active }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<Map<String, HappierClient.McpTestResult>>(emptyMap()) }
    var sharedOpen by remember { mutableStateOf<HappierClient.CatalogMcp?>(null) }
    var confirmDelete by remember { mutableStateOf<HappierClient.CatalogMcp?>(null) }

    val catalog = client.mcpCatalog()
    // Heading, error notice and list appear only when the shared catalog has entries.
    if (catalog.isNotEmpty()) {
        GroupHeading("Во всех чатах ZenmeRex",
            Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp))
        error?.let {
            Notice(it, true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
        }
        Group(modifier = Modifier.padding(top = 0.dp)) {
            catalog.forEach { c -> McpRow(c, null) { sharedOpen = c } }
        }
    }

    if (adding) {
        AddMcpSheet(
            { onAdding(false) },
            { drafts ->
                onAdding(false)
                scope.launch {
                    // "add" never matches a "c:" key, so no entry's sheet shows as busy while
                    // drafts are being added.
                    busy = "add"
                    // Failures are caught and kept only as a message, so the busy reset below
                    // always runs.
                    runCatching { client.addCatalogMcps(drafts) }.onFailure { error = it.message }
                    busy = null
                }
            },
        )
    }

    sharedOpen?.let { c ->
        // Test results and busy state are keyed per catalog entry.
        val key = "c:" + c.id
        SharedSheet(
            c,
            results[key],
            busy == key,
            { sharedOpen = null },
            {
                // With no active machine the test tap does nothing: no busy marker, no error and
                // no result.
                val machine = checker ?: return@SharedSheet
                scope.launch {
                    busy = key
                    // This clears any earlier message so a stale failure isn't shown beside a
                    // fresh result.
                    error = null
                    // A new map is assigned rather than mutated, so the state holder sees the
                    // change and earlier results for other entries are kept.
                    runCatching { client.testMcp(machine, c) }
                        .onSuccess { results = results + (key to it) }
                        .onFailure { error = it.message }
                    busy = null
                }
            },
            {
                // The entry sheet closes before the confirmation opens, so the two never show at
                // once.
                sharedOpen = null
                confirmDelete = c
            },
        )
    }

    confirmDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // This uses the same "c:" key as tests, so the busy marker refers to the
                        // entry being deleted.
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
