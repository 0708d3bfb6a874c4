/*
 * Keeps a per-key browser on/off flag in a JSON settings object and turns browser tool calls into
 * short journal entries. The flag sits at homeagentAssistantsV1 → browser → key → on. isOn reads
 * it through chained lookups. withOn rebuilds each level as a new map, so every other key is
 * carried over. isTool and describe recognise tool names by a shared prefix, and describe builds
 * its title and detail from the name and a few string fields of the input.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Настройка «браузер» для ассистентов и короткие описания вызовов тулов
 * «Claude in Chrome» для журнала действий.
 */
object AssistantBrowser {
    const val FIELD = "browser"
    /**
     * Both isTool and describe depend on this prefix, so changing it changes which calls get
     * journal entries.
     */
    private const val PREFIX = "mcp__claude-in-chrome__"

    fun isOn(settings: JsonObject?, key: String?): Boolean {
        if (key == null) return false
        // A null key, a missing level, or an "on" value for which getBool does not give true all
        // return false.
        return settings?.get("homeagentAssistantsV1")?.get("browser")?.get(key)?.get("on")
            .getBool() == true
    }

    fun withOn(
        settings: JsonObject,
        key: String,
        on: Boolean,
        now: Long = System.currentTimeMillis(),
    ): JsonObject {
        // If the stored value is missing or is not an object, an empty map is used instead, so a
        // non-object value is dropped.
        val assistants = LinkedHashMap<String, JsonElement>(
            settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        )
        val browser = LinkedHashMap<String, JsonElement>(
            assistants[FIELD] as? JsonObject ?: JsonObject(emptyMap())
        )
        // This replaces any earlier entry for the key and records the write time in milliseconds.
        browser[key] = JsonObject(mapOf("on" to JsonPrimitive(on), "at" to JsonPrimitive(now)))
        // The version marker is set to 1 on every write.
        assistants["v"] = JsonPrimitive(1)
        assistants[FIELD] = JsonObject(browser)
        // The outer map is copied too, so other top-level keys and their order stay the same.
        return JsonObject(
            LinkedHashMap<String, JsonElement>(settings).apply {
                put("homeagentAssistantsV1", JsonObject(assistants))
            }
        )
    }

    /** Тулы браузера узнаются по префиксу имени. */
    fun isTool(name: String): Boolean = name.startsWith(PREFIX)

    /**
     * Вызов тула браузера → заголовок и необязательная деталь для журнала;
     * null — тул не браузерный.
     */
    fun describe(name: String, input: JsonElement?): Pair<String, String?>? {
        if (!isTool(name)) return null
        // Any name with the prefix gets a title, because unknown tools fall through to the generic
        // one, so null comes only from isTool.
        return when (name.removePrefix(PREFIX)) {
            "list_connected_browsers" -> "Браузер: подключение" to null
            "select_browser", "switch_browser" -> "Браузер: подключение" to null
            "tabs_context_mcp" -> "Браузер: вкладки" to null
            "tabs_create_mcp" -> "Браузер: новая вкладка" to null
            "tabs_close_mcp" -> "Браузер: закрытие вкладки" to null
            "navigate" -> "Браузер: переход на страницу" to
                (stringField(input, "url") ?: stringField(input, "direction")?.let {
                    // The url is used when present; otherwise direction "back" gives "назад" and
                    // any other direction gives "вперёд".
                    if (it == "back") "назад" else "вперёд"
                })
            "computer" -> "Браузер: " + when (stringField(input, "action")) {
                "screenshot" -> "снимок страницы"
                "left_click", "right_click", "double_click", "triple_click" -> "нажатие"
                "type" -> "ввод текста"
                "key" -> "клавиши"
                "scroll", "scroll_to" -> "прокрутка"
                "left_click_drag" -> "перетаскивание"
                "zoom" -> "увеличение"
                "hover" -> "наведение"
                "wait" -> "ожидание"
                else -> "действие"
            } to stringField(input, "text")?.take(60)
            "read_page" -> "Браузер: чтение страницы" to null
            "get_page_text" -> "Браузер: чтение страницы" to null
            "find" -> "Браузер: поиск на странице" to stringField(input, "query")
            "form_input" -> "Браузер: заполнение формы" to stringField(input, "value")?.take(60)
            "file_upload" -> "Браузер: загрузка файла на страницу" to null
            "upload_image" -> "Браузер: загрузка файла на страницу" to null
            "read_console_messages" -> "Браузер: журнал страницы" to null
            "read_network_requests" -> "Браузер: запросы страницы" to null
            "gif_creator" -> "Браузер: запись действий" to null
            "shortcuts_list" -> "Браузер: ярлыки" to null
            "shortcuts_execute" -> "Браузер: ярлыки" to null
            "resize_window" -> "Браузер: размер окна" to null
            "browser_batch" -> "Браузер: несколько действий" to null
            else -> "Браузер: действие" to null
        }
    }

    /**
     * This returns null when the input is null or the key has no string value, so the detail is
     * simply left out.
     */
    private fun stringField(input: JsonElement?, key: String): String? =
        input.get(key).getStr()
}
