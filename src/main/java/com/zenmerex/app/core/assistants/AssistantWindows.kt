package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Окна ассистента — что ему разрешено: папки компьютера, интернет, модули, запуск агентов, команды
 * на компьютере, свои инструменты, письмо от имени пользователя, личное и домашняя сеть.
 * null = без ограничений (обычные папки домашней папки компьютера, все модули, вся домашняя сеть).
 */
data class AssistantWindows(
    /** Окно к папкам компьютера. null — обычные папки домашней папки компьютера. */
    val folders: List<Folder>? = null,
    val network: Network = Network.Full,
    /** Модули: id, или null — все модули. */
    val modules: List<String>? = null,
    /** Доступ к запуску агентов. */
    val agents: Boolean = true,
    /** Доступ к командам на компьютере. */
    val computer: Boolean = true,
    /** Свои инструменты ассистента. */
    val tools: Boolean = true,
    /** Может писать от имени пользователя. */
    val writeAsMe: Boolean = true,
    /** Доступ к личному. */
    val personal: Boolean = true,
    /** Домашняя сеть (LAN): на какие машины может ходить. null — без ограничений. [] — не ходит никуда. */
    val lan: List<String>? = null,
    /** Обычные папки — только для чтения (в записи: folders = "defaults-read"). */
    val defaultsReadOnly: Boolean = false,
) {
    data class Folder(val path: String, val write: Boolean)

    /** Доступ в интернет. */
    enum class Network(val id: String, val title: String, val subtitle: String) {
        Full("full", "Весь интернет", "Сайты, сервисы, загрузки"),
        WebRead("web-read", "Только читать сайты", "Пока не работает: компьютер считает это «Без интернета»"),
        None("none", "Без интернета", "Только нейросеть ассистента"),
    }

    /** «Только читать сайты» показываем только если он уже выбран. */
    fun networkChoices(): List<Network> = Network.entries.filterNot { it == Network.WebRead && network != Network.WebRead }

    /** Всё открыто — то же, что [OPEN]. */
    val untouched: Boolean get() = this == OPEN

    /** Запись окна ключа: пишутся только отличия от открытого окна. */
    fun toJson(now: Long = System.currentTimeMillis()): JsonObject {
        // "at" is always present, so an untouched window still produces a non-empty object. The
        // with function drops the record in that case instead.
        val out = mutableMapOf<String, JsonElement>("at" to JsonPrimitive(now))
        // null папок без «только для чтения» не пишется.
        if (folders != null || defaultsReadOnly) out["folders"] = foldersJson()
        // Полный интернет — отсутствие ключа, не пишем.
        if (network != Network.Full) out["network"] = JsonPrimitive(network.id)
        if (modules != null) out["modules"] = if (modules.isEmpty()) JsonPrimitive("none")
            else JsonArray(modules.map { JsonPrimitive(it) })
        // Дефолт (true) — отсутствие ключа, не пишем.
        if (!agents) out["agents"] = JsonPrimitive(false)
        // The tools, writeAsMe and personal fields are never written to a key record. The of
        // function always leaves them true.
        if (!computer) out["computer"] = JsonPrimitive(false)
        // Дома куда угодно — отсутствие ключа, не пишем.
        if (lan != null) out["lan"] = JsonArray(lan.map { JsonPrimitive(it) })
        return JsonObject(out)
    }

    /** Всё закрыто — то же, что [CLOSED]. */
    val placeUntouched: Boolean get() = this == CLOSED

    /** Запись окна места: пишутся все поля, отсутствующее поле при разборе значит «закрыто». */
    fun toPlaceJson(now: Long = System.currentTimeMillis()): JsonObject {
        val out = mutableMapOf<String, JsonElement>("at" to JsonPrimitive(now))
        out["folders"] = foldersJson()
        out["network"] = JsonPrimitive(network.id)
        // A null modules value is written as "all" and an empty list as "none". ofPlace reads both
        // back to the same values.
        out["modules"] = modules?.let { if (it.isEmpty()) JsonPrimitive("none") else JsonArray(it.map { id -> JsonPrimitive(id) }) }
            ?: JsonPrimitive("all")
        out["agents"] = JsonPrimitive(agents)
        out["computer"] = JsonPrimitive(computer)
        out["tools"] = JsonPrimitive(tools)
        out["writeAsMe"] = JsonPrimitive(writeAsMe)
        out["personal"] = JsonPrimitive(personal)
        // A null lan is written as [LAN_WHOLE] because an absent lan reads back as "nowhere" for a
        // place. lanOf turns the list back into null.
        out["lan"] = JsonArray((lan ?: listOf(LAN_WHOLE)).map { JsonPrimitive(it) })
        return JsonObject(out)
    }

    private fun foldersJson(): JsonElement =
        if (folders != null) JsonArray(folders.map { f ->
            JsonObject(mapOf("path" to JsonPrimitive(f.path), "rw" to JsonPrimitive(f.write)))
        })
        // Обычные папки только для чтения — маркером вместо списка.
        else if (defaultsReadOnly) JsonPrimitive("defaults-read")
        else JsonNull

    companion object {
        const val FIELD = "windows"

        /** Открыто всё. */
        val OPEN = AssistantWindows()

        const val PLACE_FIELD = "placeWindows"

        /** Закрыто всё — окно места, у которого нет записи. */
        val CLOSED = AssistantWindows(
            folders = emptyList(),
            network = Network.None,
            modules = emptyList(),
            agents = false,
            computer = false,
            tools = false,
            writeAsMe = false,
            personal = false,
            lan = emptyList(),
        )

        /** «Куда угодно» в домашней сети: список с ним разбирается в lanOf как null в [lan]. */
        const val LAN_WHOLE = "*"

        /** Ключ места для группового чата. */
        fun groupPlace(groupId: String): String = "group:${groupId.trim()}"

        const val GAME_PLACE = "game"

        /** Поля, которыми мы владеем в записи места. Всё остальное в ней — чужое и сохраняется дословно. */
        private val PLACE_WRITTEN =
            setOf("at", "folders", "network", "modules", "agents", "computer", "tools", "writeAsMe", "personal", "lan")

        const val DEFAULT_FOLDERS_TEXT =
            "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме скрытых: в них ключи и настройки программ"

        const val DEFAULT_FOLDERS_TEXT_WINDOWS =
            "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме папок с ключами и настройками программ. Если файлов в них очень много, часть папок не откроется — компьютер скажет какие, и их можно назвать здесь."

        /** Окно места; без записи — всё закрыто. */
        fun ofPlace(settings: JsonObject?, key: String?, place: String): AssistantWindows {
            // A null key, a missing record or a record that is not an object all read as CLOSED. A
            // place with no record has nothing open.
            val w = (if (key == null) null
                else settings.get("homeagentAssistantsV1").get("placeWindows").get(key).get(place)) as? JsonObject
                ?: return CLOSED
            // Place records read folders the opposite way from key records. An absent key closes
            // folders, JsonNull means the usual home folders, and "defaults-read" means those same
            // folders read-only. A single empty path closes the whole list.
            val f = w["folders"]
            val folders: List<Folder>? = when (f) {
                null -> emptyList()
                is JsonNull -> null
                is JsonPrimitive -> if (f.getStr() == "defaults-read") null else emptyList()
                is JsonArray -> f.map { e ->
                    Folder(e.get("path").getStr()?.trim().orEmpty(), e.get("rw").getBool() ?: false)
                }.takeIf { list -> list.all { it.path.isNotEmpty() } } ?: emptyList()
                else -> emptyList()
            }
            // An absent or unknown network id reads as None here, whereas a key record without
            // this field means Full.
            val known = Network.entries.firstOrNull { it.id == w["network"].getStr() } ?: Network.None
            val mods = w["modules"]
            val modules = when {
                // Only "all" opens every module. "none", any other value or an array with a blank
                // id closes them all.
                mods.getStr() == "all" -> null
                mods is JsonArray -> if (mods.all { it.getStr()?.isNotBlank() == true }) mods.mapNotNull { it.getStr() } else emptyList()
                else -> emptyList()
            }
            return AssistantWindows(
                folders = folders,
                network = known,
                modules = modules,
                agents = w["agents"].getBool() == true,
                computer = w["computer"].getBool() == true,
                tools = w["tools"].getBool() == true,
                writeAsMe = w["writeAsMe"].getBool() == true,
                personal = w["personal"].getBool() == true,
                lan = lanOf(w["lan"], absent = emptyList()),
                defaultsReadOnly = w["folders"].getStr() == "defaults-read",
            )
        }

        /**
         * Меняет окно места place у ключа key — read/modify/write только этой записи; остальные места
         * и чужие поля не трогаются.
         */
        fun changePlace(settings: JsonObject, key: String, place: String, now: Long = System.currentTimeMillis(), change: (AssistantWindows) -> AssistantWindows): JsonObject {
            val w = change(ofPlace(settings, key, place))
            val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
            val all = root.toMutableMap()
            val windowsAll = all["placeWindows"] as? JsonObject ?: JsonObject(emptyMap())
            val perKey = windowsAll.toMutableMap()
            val onKey = perKey[key] as? JsonObject ?: JsonObject(emptyMap())
            val onPlace = onKey.toMutableMap()
            // Свои поля меняем, чужое переносим дословно (см. PLACE_WRITTEN).
            val foreign = onPlace[place]?.let { it as? JsonObject }?.filterKeys { it !in PLACE_WRITTEN } ?: emptyMap()
            // A missing record already reads as CLOSED, so an all-closed record with no foreign
            // fields is dropped rather than stored.
            if (w.placeUntouched && foreign.isEmpty()) onPlace.remove(place)
            else {
                val record = w.toPlaceJson(now).toMutableMap()
                // Foreign fields go in last and would overwrite our own fields on a clash. Every
                // key that toPlaceJson writes must therefore stay in PLACE_WRITTEN.
                record.putAll(foreign)
                onPlace[place] = JsonObject(record)
            }
            // Empty maps are pruned at each level, so clearing the last place also removes the key
            // and then placeWindows.
            if (onPlace.isEmpty()) perKey.remove(key) else perKey[key] = JsonObject(onPlace)
            all["v"] = JsonPrimitive(1)
            if (perKey.isEmpty()) all.remove("placeWindows") else all["placeWindows"] = JsonObject(perKey)
            val out = settings.toMutableMap()
            out["homeagentAssistantsV1"] = JsonObject(all)
            return JsonObject(out)
        }

        /** Окно места => строка-описание для экрана: что открыто. */
        fun placeSummary(w: AssistantWindows): String {
            if (w.placeUntouched) return "Всё закрыто"
            return buildList {
                when (w.network) {
                    Network.Full -> add("интернет")
                    Network.WebRead -> add("интернет — только чтение")
                    Network.None -> Unit
                }
                when {
                    // A null folders value shows the usual folders, and an empty list adds
                    // nothing. The lan field is not shown in this summary.
                    w.folders == null -> add(if (w.defaultsReadOnly) "папки компьютера для чтения" else "папки компьютера")
                    w.folders.isNotEmpty() -> add("папок: ${w.folders.size}")
                }
                when {
                    w.modules == null -> add("все модули")
                    w.modules.isNotEmpty() -> add("модулей: ${w.modules.size}")
                }
                if (w.tools) add("свои инструменты")
                if (w.agents) add("запуск агентов")
                if (w.computer) add("команды на компьютере")
                if (w.writeAsMe) add("пишет от вашего имени")
                if (w.personal) add("личное")
            }.joinToString(", ").replaceFirstChar { it.uppercase() }
        }

        /** Описание обычных папок — по платформе. */
        fun defaultFoldersText(platform: String?): String =
            if (platform == "win32") DEFAULT_FOLDERS_TEXT_WINDOWS else DEFAULT_FOLDERS_TEXT

        /** Окно ключа; без записи — всё открыто. */
        fun of(settings: JsonObject?, key: String?): AssistantWindows {
            val w = (if (key == null) null else settings.get("homeagentAssistantsV1").get("windows").get(key)) ?: return OPEN
            // Запись не объект — папки, интернет, модули, агенты и команды закрыты.
            val obj = w as? JsonObject ?: return AssistantWindows(
                folders = emptyList(),
                network = Network.None,
                modules = emptyList(),
                agents = false,
                computer = false,
            )
            val readDefaults = obj["folders"].getStr() == "defaults-read"
            val folders = when {
                // In a key record an absent folders field means the usual home folders, not
                // closed.
                obj["folders"] == null -> null
                readDefaults -> null
                else -> (obj["folders"] as? JsonArray)?.map { f ->
                    val path = f.get("path").getStr()?.trim().orEmpty()
                    // A missing or non-boolean "rw" rejects the whole list, which closes folders.
                    // Place records treat it as false instead.
                    val write = f.get("rw").getBool() ?: return@map null
                    Folder(path, write)
                }?.let { list -> if (list.any { it == null }) emptyList() else list.filterNotNull().takeIf { l -> l.all { it.path.isNotEmpty() } } }
                    ?: emptyList() // сбитая форма — папки закрыты
            }
            val network = when {
                // The field is present but has an unknown id, so network is closed rather than
                // left Full.
                obj["network"] != null -> {
                    val raw = obj["network"]
                    Network.entries.firstOrNull { it.id == raw.getStr() } ?: Network.None
                }
                else -> Network.Full
            }
            val m = obj["modules"]
            val modules = when {
                m == null -> null
                m.getStr() == "all" -> null
                m.getStr() == "none" -> emptyList()
                m is JsonArray -> m.takeIf { a -> a.all { it.getStr()?.isNotBlank() == true } }?.mapNotNull { it.getStr() } ?: emptyList()
                else -> emptyList()
            }
            val lan = lanOf(obj["lan"], absent = null)
            return AssistantWindows(
                folders = folders,
                network = network,
                modules = modules,
                agents = obj["agents"]?.let { it.getBool() == true } ?: true,
                computer = obj["computer"]?.let { it.getBool() == true } ?: true,
                lan = lan,
                defaultsReadOnly = readDefaults,
            )
        }

        /** Пишет окно ключа; чужие поля записи (не из [WRITTEN]) сохраняются. */
        fun with(settings: JsonObject, key: String, w: AssistantWindows, now: Long = System.currentTimeMillis()): JsonObject {
            val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
            val all = root.toMutableMap()
            val windowsAll = all["windows"] as? JsonObject ?: JsonObject(emptyMap())
            val perKey = windowsAll.toMutableMap()
            val existing = perKey[key] as? JsonObject
            val foreign = existing?.filterKeys { it !in WRITTEN } ?: emptyMap()
            if (w.untouched && foreign.isEmpty()) perKey.remove(key)
            else perKey[key] = JsonObject(w.toJson(now) + foreign)
            // The version marker is written on every save, even when all windows are removed.
            all["v"] = JsonPrimitive(1)
            if (perKey.isEmpty()) all.remove("windows") else all["windows"] = JsonObject(perKey)
            val out = settings.toMutableMap()
            out["homeagentAssistantsV1"] = JsonObject(all)
            return JsonObject(out)
        }

        /** Меняет окно ключа: читает его, отдаёт в change и пишет результат. */
        fun change(settings: JsonObject, key: String, now: Long = System.currentTimeMillis(), change: (AssistantWindows) -> AssistantWindows): JsonObject =
            with(settings, key, change.invoke(of(settings, key)), now)

        /** Превращает текст в путь к папке или null: только настоящий путь, не угадываем из обрывка фразы. */
        fun folderPath(text: String): String? {
            val raw = text.trim()
            // The quotes are stripped before checking. For example, «~/Documents» gives
            // ~/Documents and "C:\Users" gives C:\Users. A bare "/" is rejected because it is
            // shorter than two characters.
            val p = raw.trim('"', '\'', '«', '»').trim()
            // Путь от корня, от домашней папки (~/ или ~\) или с буквой диска Windows.
            fun ok(s: String) = s.length in 2..1024 && !s.contains('\u0000') && (s.startsWith("/") || s.startsWith("~/") || s.startsWith("~\\") || Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(s))
            return if (ok(p)) p else null
        }

        /** Окно ключа => строка-описание для экрана: что закрыто. */
        fun summary(w: AssistantWindows): String {
            if (w.untouched) return "Всё открыто"
            return buildList {
                when (w.network) {
                    Network.Full -> Unit
                    Network.WebRead -> add("интернет — только чтение")
                    Network.None -> add("без интернета")
                }
                // The read-only flag is reported separately because folders is null in that case
                // and adds nothing below.
                if (w.defaultsReadOnly) add("обычные папки для чтения")
                when {
                    w.folders == null -> Unit
                    w.folders.isEmpty() -> add("без папок компьютера")
                    else -> add("папок: ${w.folders.size}")
                }
                when {
                    w.modules == null -> Unit
                    w.modules.isEmpty() -> add("без модулей")
                    else -> add("модулей: ${w.modules.size}")
                }
                if (!w.agents) add("без запуска агентов")
                if (!w.computer) add("без команд на компьютере")
                when {
                    w.lan == null -> Unit
                    w.lan.isEmpty() -> add("без домашней сети")
                    else -> add("домашняя сеть: ${w.lan.size}")
                }
            }.joinToString(", ").replaceFirstChar { it.uppercase() }
        }

        /** Разбор домашней сети из сырого поля записи — один для окна ключа и окна места. */
        private fun lanOf(raw: JsonElement?, absent: List<String>?): List<String>? = when (raw) {
            // An absent field falls back to the caller's default: null (anywhere) for a key and
            // empty (nowhere) for a place. Blank entries are dropped, and any "*" opens the whole
            // network. A value that is not an array closes it.
            null -> absent
            is JsonArray -> raw.mapNotNull { it.getStr()?.trim()?.takeIf { s -> s.isNotEmpty() } }
                .let { list -> if (list.contains(LAN_WHOLE)) null else list }
            else -> emptyList()
        }

        /** Поля, которыми мы владеем в записи ключа. Всё остальное в ней — чужое и сохраняется дословно. */
        private val WRITTEN = setOf("at", "folders", "network", "modules", "agents", "computer", "lan")
    }

}
