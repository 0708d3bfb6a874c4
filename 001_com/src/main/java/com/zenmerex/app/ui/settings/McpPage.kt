package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.obj
import kotlinx.serialization.json.JsonElement

/** Вставленный фрагмент: {"mcpServers":{...}} | {"servers":{...}} | один сервер. */
private fun parseMcpJson(text: String, fallbackName: String): List<McpDraft> {
    val root = HJson.parseToJsonElement(text.trim()).obj
        ?: throw IllegalArgumentException("Ожидается JSON-объект")
    // "mcpServers" wins when both keys hold objects.
    val servers = root["mcpServers"]?.obj ?: root["servers"]?.obj
    val items: List<McpDraft> = when {
        servers != null -> servers.entries.mapNotNull { (name, el) -> parseMcpJsonOne(name, el) }
        // A root with command or url is one bare server; a blank fallback name becomes "server".
        root["command"] != null || root["url"] != null ->
            listOfNotNull(parseMcpJsonOne(fallbackName.ifBlank { "server" }, root))
        else -> root.entries.mapNotNull { (name, el) -> parseMcpJsonOne(name, el) }
    }
    if (items.isEmpty()) throw IllegalArgumentException("Серверы не найдены: нужен command или url")
    return items
}
