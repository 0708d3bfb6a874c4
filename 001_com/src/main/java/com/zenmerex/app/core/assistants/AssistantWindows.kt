/*
 * Models what an assistant may do without asking, and converts that to and from JSON kept under
 * settings["homeagentAssistantsV1"]. Two stores use it with opposite defaults. Per-assistant
 * windows under "windows" start from OPEN, and toJson writes only the fields that differ from it.
 * Per-place windows under "placeWindows"[key][place] start from CLOSED, and toPlaceJson writes
 * every field. Reads through of and ofPlace turn malformed values into closed ones. with and
 * changePlace return new settings that keep the entry's unknown fields and drop maps that become
 * empty.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Окна ассистента — что ему можно без переспроса; ничего не выставлено = всё можно.
 * Хранятся в настройках ассистента: zenmerexAssistantsV1.windows[key] и
 * zenmerexAssistantsV1.placeWindows[key][place] — окна гнезда.
 */
data class AssistantWindows(
    val folders: List<Folder>? = null,           // папки компьютера; null = все
    val network: Network = Network.Full,         // интернет
    val modules: List<String>? = null,           // модули; null = все
    val agents: Boolean = true,                  // может запускать агентов
    val computer: Boolean = true,                // может выполнять команды на компьютере
    val tools: Boolean = true,                   // свои инструменты
    val writeAsMe: Boolean = true,               // пишет от вашего имени
    val personal: Boolean = true,                // личное
    /** Домашняя сеть: адреса; null = вся (`*`), пусто = ни одного. */
    val lan: List<String>? = null,
) {
    /**
     * write is stored as the "rw" flag. In of, one missing flag empties the whole folder list,
     * while ofPlace reads a missing flag as false.
     */
    data class Folder(val path: String, val write: Boolean)

    /**
     * id is the string stored under "network", and an unknown id reads back as None in both
     * readers.
     */
    enum class Network(val id: String, val title: String, val subtitle: String) {
        Full("full", "Весь интернет", "Сайты, сервисы, загрузки"),
        WebRead("web-read", "Только читать сайты", "Пока не работает: компьютер считает это «Без интернета»"),
        None("none", "Без интернета", "Только нейросеть ассистента"),
    }

    /**
     * Compares every field, including tools, writeAsMe and personal, which of always sets to true.
     */
    val untouched: Boolean get() = this == OPEN

    /** WebRead предлагается, только если он уже выбран. */
    fun networkChoices(): List<Network> = Network.entries.filter { it != Network.WebRead || network == Network.WebRead }

    /** Пишет только то, что отличается от [OPEN]. */
    fun toJson(now: Long = System.currentTimeMillis()): JsonObject = JsonObject(buildMap<String, JsonElement> {
        // The timestamp is written on every save, so even an OPEN value gives a non-empty object;
        // with avoids storing that by removing the entry instead.
        put("at", JsonPrimitive(now))
        folders?.let { list -> put("folders", JsonArray(list.map { f -> JsonObject(mapOf("path" to JsonPrimitive(f.path), "rw" to JsonPrimitive(f.write))) })) }
        if (network != Network.Full) put("network", JsonPrimitive(network.id))
        // An empty list is stored as the string "none" rather than [], and of maps "none" back to
        // an empty list; null is omitted and reads back as all modules.
        modules?.let { put("modules", if (it.isEmpty()) JsonPrimitive("none") else JsonArray(it.map { m -> JsonPrimitive(m) })) }
        if (!agents) put("agents", JsonPrimitive(false))
        if (!computer) put("computer", JsonPrimitive(false))
        // A null lan is omitted and reads back as the whole network, while an empty list is
        // written as [] and reads back as no addresses.
        lan?.let { put("lan", JsonArray(it.map { h -> JsonPrimitive(h) })) }
    })

    /**
     * Place windows default to closed, so this is the state that changePlace removes from storage.
     */
    val placeUntouched: Boolean get() = this == CLOSED

    /** Окна гнезда пишутся целиком. */
    fun toPlaceJson(now: Long = System.currentTimeMillis()): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("at", JsonPrimitive(now))
        // Null folders is written as an explicit JSON null, which ofPlace reads as all folders,
        // whereas a missing key there means none.
        put("folders", folders?.let { list -> JsonArray(list.map { f -> JsonObject(mapOf("path" to JsonPrimitive(f.path), "rw" to JsonPrimitive(f.write))) }) } ?: JsonNull)
        put("network", JsonPrimitive(network.id))
        put("modules", modules?.let { if (it.isEmpty()) JsonPrimitive("none") else JsonArray(it.map { m -> JsonPrimitive(m) }) } ?: JsonPrimitive("all"))
        put("agents", JsonPrimitive(agents))
        put("computer", JsonPrimitive(computer))
        put("tools", JsonPrimitive(tools))
        put("writeAsMe", JsonPrimitive(writeAsMe))
        put("personal", JsonPrimitive(personal))
        // Null lan becomes ["*"], which lanOf turns back into null on reading.
        put("lan", JsonArray((lan ?: listOf(LAN_WHOLE)).map { JsonPrimitive(it) }))
    })

    companion object {
        const val FIELD = "windows"
        // The constructor defaults, with every window open; of returns this when no entry exists.
        val OPEN = AssistantWindows()
        /** Всё закрыто — и интернет «без интернета», а не «как есть». */
        val CLOSED = AssistantWindows(emptyList(), Network.None, emptyList(), false, false, false, false, false, emptyList())
        const val LAN_WHOLE = "*"
        const val DEFAULT_FOLDERS_TEXT = "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме скрытых: в них ключи и настройки программ"
        const val DEFAULT_FOLDERS_TEXT_WINDOWS = "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме папок с ключами и настройками программ. Если файлов в них очень много, часть папок не откроется — компьютер скажет какие, и их можно назвать здесь."

        fun of(settings: JsonObject?, key: String?): AssistantWindows {
            // A null key and a missing entry both yield OPEN, so an assistant with no record is
            // unrestricted.
            val v = settings.get("homeagentAssistantsV1").get(FIELD).get(key ?: return OPEN) ?: return OPEN
            // A present non-object entry closes folders, network, modules, agents and computer;
            // tools, writeAsMe and personal stay true, and lan stays null through the defaults.
            val o = v as? JsonObject ?: return AssistantWindows(emptyList(), Network.None, emptyList(), false, false)
            val folders = when (val f = o["folders"]) {
                null -> null // не выставлены — открыты
                !is JsonArray -> emptyList()
                else -> {
                    // Example: [{"path":" /a ","rw":true},{"path":"/b"}] maps to ("/a",true) and
                    // ("/b",null), and that null flag makes the whole list empty.
                    val mapped = f.map { it.get("path").str?.trim().orEmpty() to it.get("rw").bool }
                    if (mapped.any { it.second == null }) emptyList()
                    else mapped.map { Folder(it.first, it.second!!) }.takeIf { it.all { folder -> folder.path.isNotEmpty() } } ?: emptyList()
                }
            }
            // An absent key means Full, while a present key with an unknown or non-string value
            // falls back to None.
            val network = if (o.containsKey("network")) Network.entries.firstOrNull { it.id == o["network"].str } ?: Network.None else Network.Full
            val modules = when {
                o["modules"] == null -> null
                o["modules"].str == "all" -> null
                o["modules"].str == "none" -> emptyList()
                // Any other non-array value closes modules; an array is kept only if every element
                // is a non-blank string.
                o["modules"] !is JsonArray -> emptyList()
                else -> (o["modules"] as JsonArray).let { if (it.all { e -> e.str?.isNotBlank() == true }) it.mapNotNull { e -> e.str } else emptyList() }
            }
            // Absent means allowed, but once the key is present anything except true denies.
            val agents = o["agents"]?.let { it.bool == true } ?: true
            val computer = o["computer"]?.let { it.bool == true } ?: true
            val lan = lanOf(o["lan"], absent = null)
            // tools / writeAsMe / personal здесь не читаются и остаются открытыми.
            return AssistantWindows(folders, network, modules, agents, computer, true, true, true, lan)
        }

        /** Нет поля — [absent]; не массив — ни одного; `*` среди адресов — все (null). */
        private fun lanOf(e: JsonElement?, absent: List<String>?): List<String>? = when (e) {
            // The absent value depends on the caller: of passes null, so a missing lan means the
            // whole network, and ofPlace passes an empty list, so it means none.
            null -> absent
            // Example: [" host1 ", "", "host2"] gives [host1, host2], and ["host1", "*"] gives
            // null.
            !is JsonArray -> emptyList()
            else -> e.mapNotNull { it.str?.trim()?.takeIf(String::isNotEmpty) }
                .let { if (it.contains(LAN_WHOLE)) null else it }
        }

        // Example: " 42 " becomes "group:42".
        fun groupPlace(groupId: String): String = "group:" + groupId.trim()

        /** Поля, которые пишет [toJson]; остальные поля записи сохраняются. */
        private val WRITTEN = setOf("at", "folders", "network", "modules", "agents", "computer", "lan")
        /** Поля, которые пишет [toPlaceJson]; остальные поля записи гнезда сохраняются. */
        private val PLACE_WRITTEN = setOf("at", "folders", "network", "modules", "agents", "computer", "tools", "writeAsMe", "personal", "lan")
        const val GAME_PLACE = "game"

        /** Окна гнезда [place] ассистента [key]; нет записи — [CLOSED]. */
        fun ofPlace(settings: JsonObject?, key: String?, place: String): AssistantWindows {
            // Unlike of, a missing record or a non-object value yields CLOSED.
            val o = settings.get("homeagentAssistantsV1").get("placeWindows").get(key ?: return CLOSED).get(place)
                    as? JsonObject ?: return CLOSED
            val folders: List<Folder>? = when (val f = o["folders"]) {
                // Here absence means no folders and only an explicit JSON null means all, the
                // reverse of of, which matches toPlaceJson always writing the key.
                null -> emptyList()
                is JsonNull -> null
                is JsonArray -> f.map { Folder(it.get("path").str?.trim().orEmpty(), it.get("rw").bool ?: false) }
                    .takeIf { it.all { folder -> folder.path.isNotEmpty() } } ?: emptyList()
                else -> emptyList()
            }
            // An absent or unknown network means None.
            val network = Network.entries.firstOrNull { it.id == o["network"].str } ?: Network.None
            // Only "all" opens every module; "none", a missing key or a bad array all give an
            // empty list.
            val modules = when {
                o["modules"].str == "all" -> null
                o["modules"] is JsonArray -> (o["modules"] as JsonArray).let { if (it.all { e -> e.str?.isNotBlank() == true }) it.mapNotNull { e -> e.str } else emptyList() }
                else -> emptyList()
            }
            // Each flag must be stored as true, and a missing or malformed flag denies.
            return AssistantWindows(folders, network, modules, o["agents"].bool == true, o["computer"].bool == true,
                o["tools"].bool == true, o["writeAsMe"].bool == true, o["personal"].bool == true,
                lanOf(o["lan"], emptyList()))
        }

        /** Прочитать окна гнезда, поменять и записать обратно. */
        fun changePlace(settings: JsonObject, key: String, place: String, now: Long = System.currentTimeMillis(), change: (AssistantWindows) -> AssistantWindows): JsonObject {
            // The transform sees the current place windows, or CLOSED when there is no record.
            val w = change(ofPlace(settings, key, place))
            val root = ((settings["homeagentAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
            val placed = ((root["placeWindows"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
            val byRoom = ((placed[key] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
            // Чужие поля гнезда сохраняем; перезаписываются только поля из PLACE_WRITTEN.
            val carried = (byRoom[place] as? JsonObject)?.filterKeys { it !in PLACE_WRITTEN } ?: emptyMap()
            // A fully closed result with no foreign fields is removed rather than stored, so an
            // untouched place leaves no record.
            val empty = w.placeUntouched && carried.isEmpty()
            if (empty) byRoom.remove(place) else byRoom[place] = JsonObject(w.toPlaceJson(now) + carried)
            // Empty parent maps are pruned in turn, first the assistant's map and then
            // placeWindows itself.
            if (byRoom.isEmpty()) placed.remove(key) else placed[key] = JsonObject(byRoom)
            // The version marker is set on every write, even when placeWindows ends up removed.
            root["v"] = JsonPrimitive(1)
            if (placed.isEmpty()) root.remove("placeWindows") else root["placeWindows"] = JsonObject(placed)
            // Adding the pair replaces only "zenmerexAssistantsV1". All other top-level settings
            // are kept as they are.
            return JsonObject((settings as Map<String, JsonElement>) + ("homeagentAssistantsV1" to JsonObject(root)))
        }

        // Matches the literal key that ofPlace and changePlace use.
        const val PLACE_FIELD = "placeWindows"


        /** Окна гнезда короткой строкой: что открыто. */
        fun placeSummary(w: AssistantWindows): String {
            if (w.placeUntouched) return "Всё закрыто"
            // Lists what is open, in a fixed order, and leaves lan out. Example: network Full, two
            // folders, modules empty and every flag false give "Интернет, папок: 2".
            val parts = listOfNotNull(
                when (w.network) {
                    Network.Full -> "интернет"
                    Network.WebRead -> "интернет — только чтение"
                    Network.None -> null
                },
                if (w.folders == null) "папки компьютера" else w.folders.takeIf { it.isNotEmpty() }?.let { "папок: ${it.size}" },
                if (w.modules == null) "все модули" else w.modules.takeIf { it.isNotEmpty() }?.let { "модулей: ${it.size}" },
                if (w.tools) "свои инструменты" else null,
                if (w.agents) "запуск агентов" else null,
                if (w.computer) "команды на компьютере" else null,
                if (w.writeAsMe) "пишет от вашего имени" else null,
                if (w.personal) "личное" else null,
            ).joinToString(", ")
            // Parts is empty when the value differs from CLOSED only in lan, and then an empty
            // string is returned.
            return if (parts.isEmpty()) parts else parts.replaceFirstChar { it.uppercase() }
        }

        // Only the exact value "win32" selects the Windows text; null or any other platform gets
        // the general one.
        fun defaultFoldersText(platform: String?): String =
            if (platform == "win32") DEFAULT_FOLDERS_TEXT_WINDOWS else DEFAULT_FOLDERS_TEXT

        fun with(settings: JsonObject, key: String, w: AssistantWindows, now: Long = System.currentTimeMillis()): JsonObject {
            val root = ((settings["homeagentAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
            val windows = ((root["windows"] as? JsonObject) ?: JsonObject(emptyMap())).toMutableMap()
            // Чужие поля окна сохраняем; перезаписываются только поля из WRITTEN.
            val carried = (windows[key] as? JsonObject)?.filterKeys { it !in WRITTEN } ?: emptyMap()
            // An OPEN value with no foreign fields removes the entry, so default windows leave no
            // record.
            if (w.untouched && carried.isEmpty()) windows.remove(key) else windows[key] = JsonObject(w.toJson(now) + carried)
            root["v"] = JsonPrimitive(1)
            if (windows.isEmpty()) root.remove("windows") else root["windows"] = JsonObject(windows)
            return JsonObject((settings as Map<String, JsonElement>) + ("homeagentAssistantsV1" to JsonObject(root)))
        }

        /** Поправить окна: прочитать, поменять, записать. */
        fun change(settings: JsonObject, key: String, now: Long = System.currentTimeMillis(), change: (AssistantWindows) -> AssistantWindows): JsonObject =
            with(settings, key, change(of(settings, key)), now)

        /** Путь из строки чата: /, ~/ или D:\ — иначе null. */
        fun folderPath(text: String): String? {
            // Quotes and guillemets are stripped after the first trim, then any spaces they
            // enclosed. Example: «~/Docs » becomes ~/Docs, while a lone / is rejected because the
            // length must be at least 2.
            val path = text.trim().trim('"', '\'', '«', '»').trim()
            return path.takeIf { it.length in 2..1024
                && (it.startsWith("/") || it.startsWith("~/") || path.contains(Regex("^[A-Za-z]:[\\\\/]"))) }
        }

        /** Окна короткой строкой: что закрыто, а не перечень всего. */
        fun summary(w: AssistantWindows): String {
            // Lists only what is restricted relative to OPEN, leaving out tools, writeAsMe and
            // personal. Example: network None and lan [] give "Без интернета, без домашней сети".
            if (w.untouched) return "Всё открыто"
            val parts = listOfNotNull(
                when (w.network) {
                    Network.Full -> null
                    Network.WebRead -> "интернет — только чтение"
                    Network.None -> "без интернета"
                },
                w.folders?.let { if (it.isEmpty()) "без папок компьютера" else "папок: ${it.size}" },
                w.modules?.let { if (it.isEmpty()) "без модулей" else "модулей: ${it.size}" },
                if (w.agents) null else "без запуска агентов",
                if (w.computer) null else "без команд на компьютере",
                w.lan?.let { if (it.isEmpty()) "без домашней сети" else "домашняя сеть: ${it.size}" },
            ).joinToString(", ")
            // Parts is empty only when the value differs from OPEN just in tools, writeAsMe or
            // personal.
            return if (parts.isEmpty()) parts else parts.replaceFirstChar { it.uppercase() }
        }

    }
}
