package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Busy is set and the old error cleared before launching, so the row keyed by key shows
    // progress at once and no stale message stays from an earlier attempt.
    setBusy(busyDelegate, key); setSharedError(errorDelegate, null)
    scope.launch {
        runCatching { block() }.onFailure { setSharedError(errorDelegate, ErrorText.of(it, "Ошибка")) }
        // Busy is reset whether block succeeded or failed, so the row never stays stuck in
        // progress.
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
    // With no machine online, only the error is shown; nothing is launched and busy is left
    // unchanged.
    if (checker == null) {
        setSharedError(errorDelegate, "Ни один компьютер не в сети — проверить сервер негде"); return
    }
    sharedConnectorsOp(scope, busyDelegate, errorDelegate, key) {
        // The result is stored under key and replaces any earlier result for the same connector; a
        // machine without homeDir is checked from "/".
        setResults(resultsDelegate, getResults(resultsDelegate) + (key to client.testMcp(checker.id, checker.homeDir ?: "/", c)))
    }
}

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
    // Any failure here, including from parseMcpJson, becomes the sheet error; onAdd runs only on
    // success.
    runCatching {
        when (getMode(modeDelegate)) {
            "json" -> parseMcpJson(getJson(jsonDelegate), getName(nameDelegate))
            "url" -> {
                // The name is checked before the URL, and it is stored as entered, while the URL
                // is trimmed.
                if (getName(nameDelegate) .isBlank()) error("Укажите имя")
                if (getUrl(urlDelegate).trim().isBlank()) error("Укажите URL")
                listOf(McpDraft(name = getName(nameDelegate), command = null, args = emptyList(), url = getUrl(urlDelegate).trim(), env = emptyMap()))
            }
            else -> {
                // A double-quoted part is one token without its quotes, e.g. npx -y "my dir" gives
                // npx, -y, my dir.
                val tokens = Regex("\"([^\"]*)\"|(\\S+)").findAll(getCommand(commandDelegate).trim())
                    .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                    .toList()
                if (tokens.isEmpty()) error("Укажите команду")

                // Lines without '=' are dropped; limit 2 keeps later '=' in the value (A=b=c gives
                // A to b=c); a repeated name keeps its last value.
                val e = getEnv(envDelegate).lines().mapNotNull { line ->
                    // trim обеих частей — иначе пробел в "TOKEN = value"
                    // уезжает в имя переменной окружения.
                    val kv = line.split('=', limit = 2)
                    if (kv.size == 2) kv[0].trim() to kv[1].trim() else null
                }.toMap()
                // The name is checked only after the command, so an empty command is reported
                // first.
                if (getName(nameDelegate) .isBlank()) error("Укажите имя")
                // The first token is the command and the rest are its args.
                listOf(McpDraft(name = getName(nameDelegate), command = tokens.first(), args = tokens.drop(1), url = null, env = e))
            }
        }
    }.onSuccess(onAdd).onFailure { setAddError(errorDelegate, ErrorText.of(it)) }
}

/** Обработчик переключателя, который ничего не делает. */
private fun ignoreSharedToggle(it: Boolean) = Unit

/** Включение/выключение разделяемого коннектора. */
private fun toggleSharedConnector(
    c: HappierClient.CatalogMcp,
    client: HappierClient,
    scope: CoroutineScope,
    busyDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    on: Boolean,
) {
    // The "t:" prefix keeps a toggle's busy key apart from other operations on the same connector
    // id.
    sharedConnectorsOp(scope, busyDelegate, errorDelegate, "t:${c.id}") { client.setSharedMcpEnabled(c, on) }
}

/** Открывает карточку разделяемого коннектора. */
private fun openSharedConnector(
    c: HappierClient.CatalogMcp,
    sharedOpenDelegate: MutableState<HappierClient.CatalogMcp?>,
) {
    setSharedOpen(sharedOpenDelegate, c)
}
