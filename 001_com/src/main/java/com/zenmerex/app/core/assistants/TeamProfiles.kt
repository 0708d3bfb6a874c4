package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Assistant profiles: presets and settings that the phone reads and edits over
 * `zenmerex.team.v1.profile`.
 */
object TeamProfiles {

    /** Settings key under which all assistant profiles are stored. */
    const val KEY = "homeagentTeamProfilesV1"
    const val RPC = "zenmerex.team.v1.profile"

    /** Agent runtimes offered for an assistant. */
    val PLACE_AGENTS = listOf("claude", "codex")

    /** The only shape an `agent` id may take on the wire: a lowercase id. */
    private val PLACE_AGENT = Regex("[a-z][a-z0-9-]{0,63}")

    /** Choices for how many of the latest messages the assistant is given. */
    val WINDOWS = listOf(10, 20, 30, 50, 100, 200)

    /** Shown when the assistant's computer is not reachable. */
    const val OFFLINE = "Компьютер ассистента не в сети — настройки дойдут, когда он появится"

    /** Stops of the daily budget carousel, in USD; `0` is the lowest stop. */
    val DAILY_USD = listOf(0.0, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0)

    /** A cap on the user's text, so one edit cannot inflate the request. */
    const val DESCRIPTION_MAX = 512

    /** Cap for the owner's "about" text, applied both when reading and writing. */
    const val ABOUT_MAX = 2000

    /** Bot-burst scale. */
    val BURSTS = listOf(1, 2, 3, 5, 10)

    /** How much the assistant says in reply to another assistant. The ids are wire data. */
    enum class BotTalk(val id: String, val title: String, val subtitle: String) {
        Short("short", "Коротко", "Два своих ответа ботам подряд"),
        Long("long", "Подольше", "До десяти — спор, игра, обсуждение"),
    }

    /**
     * Who the assistant answers, ordered from narrow to wide. The ids are wire data.
     */
    enum class Answers(
        val id: String,
        val title: String,
        val subtitle: String,
        /** Marks the widest, risky choice. */
        val risky: Boolean = false,
        /** Row title shown in trial mode; null = this row has no trial title. */
        val trialTitle: String? = null,
        /** Row subtitle shown in trial mode (see [trialTitle]). */
        val trialSubtitle: String? = null,
    ) {
        /** Only the owner gets an answer. */
        Owner("owner", "Только мне", "Другие могут позвать — ответа не будет",
            trialTitle = "Только мне", trialSubtitle = "Другие могут позвать — ответа не будет"),

        /** The owner gets the assistant personally, everyone else its double. */
        Double("double", "Всем через двойника",
            "Вам отвечает ассистент лично, остальным — двойник: без вашей " +
                "переписки и личной памяти"),

        /** The owner and the whitelist get the assistant personally, everyone else the double. */
        Whitelist("whitelist", "Мне и выбранным",
            "Вам и выбранным людям — ассистент лично, остальным — двойник",
            trialTitle = "Мне и выбранным",
            trialSubtitle = "Выбранным — ассистент в клетке этой группы, " +
                "остальные не будят"),

        /** Everyone gets the assistant directly. */
        Everyone("everyone", "Всем напрямую",
            "Ассистент лично отвечает всем — на свой страх и риск",
            risky = true,
            trialTitle = "Всем",
            trialSubtitle = "Всем — ассистент в клетке этой группы, " +
                "с её ограничениями");

        /** In trial mode [Double] is shown as [Everyone]. */
        fun inTrial(): Answers = if (this == Double) Everyone else this
    }

    /** Areas of the owner's memory; [sensitive] areas are marked as such. The ids are wire data. */
    enum class MemoryArea(
        val id: String,
        val title: String,
        val subtitle: String,
        val sensitive: Boolean = false,
    ) {
        /**
         * Ids differ from titles (for example, `Where` is stored as "где человек", with a space),
         * so one cannot be derived from the other.
         */
        Work("работа", "Работа", "Задачи, проекты, договорённости по делу"),
        Home("дом", "Дом", "Быт, покупки, дела по дому"),
        People("люди", "Люди", "Кто есть кто, о ком шла речь"),
        Personal("личное", "Личное", "Всё, что не отнесено к другим областям", sensitive = true),
        Health("здоровье", "Здоровье", "Самочувствие, врачи, лекарства", sensitive = true),
        Money("деньги", "Деньги", "Траты, платежи, финансы", sensitive = true),
        Relations("отношения", "Отношения", "Близкие и отношения", sensitive = true),
        Where("где человек", "Где вы", "Где вы сейчас и куда едете", sensitive = true),
    }

    /**
     * What the assistant sees of the chat once it is called, ordered from most
     * restricted to widest.
     */
    enum class Sees(
        val id: String,
        val title: String,
        val subtitle: String,
        /** Marks the risky choice. */
        val risky: Boolean = false,
    ) {
        /** Only the words of whoever calls it. */
        Nothing("nothing", "Ничего", "Только слова того, кто зовёт", risky = false),

        /** A prepared retelling of the chat. */
        Retell(
            "retell", "Пересказ",
            "Кто что сказал — без домыслов, техника дословно; готовится заранее",
            risky = false,
        ),

        /** Whitelisted members word for word, everyone else as a retelling. */
        RetellWhitelist(
            "retell-whitelist",
            "Пересказ, выбранных — целиком",
            "Сообщения выбранных участников — дословно, остальных — пересказом",
            risky = false,
        ),

        /** The latest messages as they are. */
        Raw(
            "raw", "Сообщения как есть",
            "Последние сообщения целиком — на свой страх и риск",
            risky = true,
        ),
        ;
    }

    /** How the assistant handles messages that piled up while it was away. */
    enum class Missed(val id: String, val title: String, val subtitle: String) {
        /** One reply covering everything that piled up. */
        One(
            "one", "Ответить одним сообщением",
            "Один ответ на всё, что накопилось, — только на то, что ещё нужно",
        ),

        /** Read the backlog, answer only new messages. */
        None(
            "none", "Не отвечать",
            "Накопленное прочтёт, а ответит только на новые обращения",
        ),

        /** A separate reply to every missed message. */
        Each(
            "each", "На каждое сообщение",
            "Отдельный ответ на каждое — так тратится больше лимита",
        ),
    }

    /** The preset that leaves [p] unchanged, if any. */
    fun presetOf(p: Profile): Preset? = Preset.entries.firstOrNull { it.build(p) == p }

    /** An assistant profile, either the assistant's own or one for a single group. */
    data class Profile(
        val notebook: Boolean = true,
        val plane: Boolean = false,
        val files: List<String> = emptyList(),
        /** MCP servers by name; only an explicit `true` turns one on. */
        val mcp: Map<String, Boolean> = emptyMap(),
        val react: Boolean = true,
        /** Notebook writes; only sent as on while [notebook] is on. */
        val writeNotebook: Boolean = true,
        val toOwner: Boolean = true,
        val real: Boolean = true,
        val burst: Int = 3,
        /** Minutes until the burst is available again. */
        val refillMinutes: Int = 10,
        val botTalk: BotTalk = BotTalk.Short,
        /** Daily budget in USD. */
        val dailyUsd: Double = 2.0,
        /** null = not written, the default model is used. */
        val model: String? = null,
        val about: String = "",
        /** Stamp of this version of the profile; newer entries win when syncing. */
        val at: Long = 0L,
        val answers: Answers = Answers.Owner,
        val sees: Sees = Sees.Retell,
        /** How many of the latest messages the assistant is given. */
        val window: Int = 30,
        val answersWhitelist: List<String> = emptyList(),
        val seesWhitelist: List<String> = emptyList(),
        val missed: Missed = Missed.One,
        val effort: String? = null,
        /** Agent runtime id; null = the companion's default. */
        val agent: String? = null,
        /** Provider key; null = not written. */
        val provider: String? = null,
        val memoryAreas: List<String> = emptyList(),
    ) {
        /**
         * An absent entry or an explicit `false` both mean off.
         */
        fun mcpOn(name: String): Boolean = mcp[name] == true

        /** The single whitelist of the older format, derived from the two split lists. */
        val legacyWhitelist: List<String>
            get() = ((if (answers == Answers.Whitelist) answersWhitelist else emptyList()) +
                (if (sees == Sees.RetellWhitelist) seesWhitelist else emptyList())).distinct()

        /** Apply a named [Preset] to this profile. */
        fun with(p: Preset): Profile = p.build(this)

        /** The wire form of the profile. */
        fun toJson(): JsonObject = buildJsonObject {
            putJsonObject("knows") {
                put("notebook", notebook)
                put("plane", plane)
                putJsonArray("files") { for (f in files) add(JsonPrimitive(f)) }
            }
            putJsonObject("can") {
                put("react", react)
                // The wire never reports notebook writes as on while the notebook itself is off.
                // `of` applies the same rule when reading, so a round trip cannot switch writes on
                // by itself.
                put("notebook", writeNotebook && notebook)
                put("toOwner", toOwner)
                put("real", real)
            }
            putJsonObject("limits") {
                put("burst", burst)
                put("refillMinutes", refillMinutes)
                put("botTalk", botTalk.id)
                put("dailyUsd", dailyUsd)
            }
            // Keys are sorted so the same map always serializes in the same order.
            putJsonObject("mcp") { for ((k, v) in mcp.entries.sortedBy { it.key }) put(k, v) }
            // Optional fields are omitted when not set.
            model?.let { put("model", it) }
            effort?.let { put("effort", it) }
            agent?.let { put("agent", it) }
            provider?.let {
                putJsonObject("provider") { put("key", it) }
            }
            putJsonArray("memoryAreas") { for (a in memoryAreas.distinct()) add(JsonPrimitive(a)) }
            putJsonObject("group") {
                put("answers", answers.id)
                put("sees", sees.id)
                put("window", window)
                put("missed", missed.id)
                // Older readers expect one shared list. It takes only the lists whose mode uses
                // them. For example, answers = Whitelist with [a, b] and sees = Raw with [c] gives
                // [a, b].
                putJsonArray("whitelist") { for (w in legacyWhitelist) add(JsonPrimitive(w)) }
                putJsonArray("answersWhitelist") { for (w in answersWhitelist.distinct()) add(JsonPrimitive(w)) }
                putJsonArray("seesWhitelist") { for (w in seesWhitelist.distinct()) add(JsonPrimitive(w)) }
            }
            // A blank `about` is omitted. A long one is cut to `ABOUT_MAX` characters here as well
            // as on reading.
            if (about.isNotBlank()) put("about", about.take(ABOUT_MAX))
            // `at` is always written, even when 0, so `atOf` finds a stamp on every stored
            // profile.
            put("at", at)
        }

        companion object {
            /**
             * Parse a profile object. A missing or invalid field keeps the value from
             * [base]; unknown fields are ignored.
             */
            fun of(e: JsonElement?, base: Profile = Profile()): Profile {
                // Null, arrays and primitives all return `base` unchanged.
                if (e !is JsonObject) return base
                val k = e["knows"]
                val c = e["can"]
                val l = e["limits"]
                val g = e["group"]
                val notebook = getBool(k["notebook"]) ?: base.notebook
                val plane = getBool(k["plane"]) ?: base.plane
                // Non-string and blank entries are skipped.
                val areas = getArr(k["files"])?.mapNotNull {
                    getStr(it)?.takeIf { s -> s.isNotBlank() }
                } ?: base.files
                // Entries without a boolean value are skipped.
                val mcpWire = e["mcp"] as? JsonObject
                // A present `mcp` object replaces the base map. If no entry in it is a boolean,
                // the result is an empty map, not `base.mcp`.
                val services = mcpWire?.mapNotNull { (id, on) -> getBool(on)?.let { id to it } }
                    ?.toMap() ?: base.mcp
                val react = getBool(c["react"]) ?: base.react
                // Reads `can.notebook`, the write flag. `knows.notebook` is the read flag.
                val reactLocale = getBool(c["notebook"]) ?: base.writeNotebook
                // With the notebook off there is nothing to write to.
                val writeNotebook = if (notebook) reactLocale else false
                val toOwner = getBool(c["toOwner"]) ?: base.toOwner
                val real = getBool(c["real"]) ?: base.real
                // A number (not a string) within the range, otherwise null.
                fun n(o: JsonElement?, r: IntRange): Int? {
                    // String-encoded numbers such as "5" are rejected. Fractions and values
                    // outside the Int range yield null from `intOrNull`, so they also fall back to
                    // the base.
                    if (o !is JsonPrimitive || o.isString) return null
                    return o.intOrNull?.takeIf { it in r }
                }
                // Values outside 1..20 keep the base. Every `BURSTS` stop fits.
                val burst = n(l["burst"], 1..20) ?: base.burst
                val refillMinutes = n(l["refillMinutes"], 1..1440) ?: base.refillMinutes
                // An unknown or non-string id keeps the base value. The same rule applies to
                // `answers`, `sees` and `missed` below.
                val botTalk = BotTalk.entries.firstOrNull { it.id == getStr(l["botTalk"]) } ?: base.botTalk
                // Like `n`, this rejects strings. The range 0..1000 is inclusive at both ends, so
                // 0 is a valid budget.
                val dailyUsd = (l["dailyUsd"] as? JsonPrimitive)?.takeIf { !it.isString }
                    ?.doubleOrNull?.takeIf { it in 0.0..1000.0 } ?: base.dailyUsd
                val model = getStr(e["model"])?.takeIf { it.isNotBlank() } ?: base.model
                val about = getStr(e["about"])?.take(ABOUT_MAX) ?: ""
                // A group entry without `at` inherits the stamp of the base profile it is layered
                // on.
                val profileAt = getLong(e["at"]) ?: base.at
                val answers = Answers.entries.firstOrNull { it.id == getStr(g["answers"]) } ?: base.answers
                val sees = Sees.entries.firstOrNull { it.id == getStr(g["sees"]) } ?: base.sees
                // The range is wider than the `WINDOWS` choices (10..200), so values from 5 to 9
                // are still kept.
                val window = n(g["window"], 5..200) ?: base.window
                val missed = Missed.entries.firstOrNull { it.id == getStr(g["missed"]) } ?: base.missed
                fun ids(key: String): List<String>? = getArr(g[key])?.mapNotNull { id ->
                    getStr(id)?.takeIf { s -> s.isNotBlank() }
                }
                // The old shared `group.whitelist` is the fallback when a split list is absent.
                val answersWhitelist = ids("answersWhitelist") ?: ids("whitelist") ?: emptyList()
                val seesWhitelist = ids("seesWhitelist") ?: ids("whitelist") ?: emptyList()
                val effort = getStr(e["effort"]) ?: base.effort
                // A malformed agent id is ignored.
                val agent = getStr(e["agent"])?.takeIf { it.matches(PLACE_AGENT) } ?: base.agent
                val provider = getStr(e["provider"]?.get("key")) ?: base.provider
                val memoryAreas = getArr(e["memoryAreas"])?.mapNotNull {
                    getStr(it)?.takeIf { s -> s.isNotBlank() }
                } ?: base.memoryAreas
                return Profile(
                    notebook = notebook,
                    plane = plane, files = areas, mcp = services,
                    react = react, writeNotebook = writeNotebook,
                    toOwner = toOwner, real = real,
                    burst = burst, refillMinutes = refillMinutes,
                    botTalk = botTalk, dailyUsd = dailyUsd, model = model,
                    about = about, at = profileAt,
                    answers = answers, sees = sees, window = window,
                    answersWhitelist = answersWhitelist, seesWhitelist = seesWhitelist,
                    missed = missed, effort = effort, agent = agent,
                    provider = provider, memoryAreas = memoryAreas,
                )
            }
        }
    }

    /** Named presets; each sets a fixed part of the profile. */
    enum class Preset(
        val title: String,
        val subtitle: String,
        val build: (Profile) -> Profile,
    ) {
        /**
         * Each preset sets the same eight fields to a combination no other preset uses, so
         * `presetOf` matches at most one. Presets leave `at` untouched, so applying one does not
         * restamp the profile.
         */
        Careful(
            "Осторожно", "Только блокнот группы, коротко",
            { p -> p.copy(notebook = true, plane = false, react = true, writeNotebook = true, toOwner = true, real = true, burst = 3, botTalk = BotTalk.Short) },
        ),
        Work(
            "Работа", "Задачи проекта и блокнот, без болтовни",
            { p -> p.copy(notebook = true, plane = true, react = true, writeNotebook = true, toOwner = true, real = true, burst = 5, botTalk = BotTalk.Short) },
        ),
        Chat(
            "Поболтать", "Шутки, идеи, споры — без задач и личного",
            { p -> p.copy(notebook = false, plane = false, react = true, writeNotebook = false, toOwner = false, real = true, burst = 3, botTalk = BotTalk.Long) },
        ),
        ;
    }

    /** The stored entry of assistant [key]; null = nothing stored. */
    private fun entry(settings: JsonObject?, key: String): JsonObject? {
        // Layout: settings[KEY].assistants[key] holds `own` and `groups[chat]`.
        val all = settings?.get(KEY)?.get("assistants") as? JsonObject
        return all?.get(key) as? JsonObject
    }

    /** The assistant's own profile — the default layer for its groups. */
    fun own(settings: JsonObject?, key: String): Profile? =
        entry(settings, key)?.get("own")?.let { Profile.of(it) }

    /**
     * The assistant's profile for one group, if one is stored and not cleared. Missing
     * fields fall back to the assistant's own profile.
     */
    fun group(settings: JsonObject?, key: String, chat: String): Profile? {
        // A group profile is layered over the assistant's own, so fields the group entry lacks
        // come from the own profile.
        val g = (entry(settings, key)?.get("groups") as? JsonObject)?.get(chat) ?: return null
        // A cleared group counts as unset, so `effective` falls back to the own profile.
        if (getBool(g["cleared"]) == true) return null
        return Profile.of(g, own(settings, key) ?: Profile())
    }

    /** The group's profile if set, otherwise the assistant's own, otherwise the defaults. */
    fun effective(settings: JsonObject?, key: String, chat: String?): Profile =
        (if (chat != null) group(settings, key, chat) else null) ?: own(settings, key) ?: Profile()

    /** The group ids stored for this assistant. */
    fun groupsSet(settings: JsonObject?, key: String): Set<String> =
        (entry(settings, key)?.get("groups") as? JsonObject)?.keys ?: emptySet()

    /** The keys of all assistants that have any stored profile. */
    fun assistantsSet(settings: JsonObject?): Set<String> =
        (settings?.get(KEY)?.get("assistants") as? JsonObject)?.keys ?: emptySet()

    /**
     * Store a profile of the assistant: `chat` null = its own profile, otherwise the
     * profile for that group. A null [profile] removes the own profile, or marks the
     * group entry as cleared with the stamp [now]. Returns the updated settings.
     */
    fun with(
        settings: JsonObject,
        key: String,
        chat: String?,
        profile: Profile?,
        now: Long = 0L,
    ): JsonObject {
        // The input `settings` is never mutated. Each level is copied into an insertion-ordered
        // map and then rebuilt.
        val assistants = LinkedHashMap<String, JsonElement>(
            (settings[KEY]?.get("assistants") as? JsonObject) ?: emptyMap(),
        )
        val a = LinkedHashMap<String, JsonElement>((assistants[key] as? JsonObject) ?: emptyMap())
        if (chat == null) {
            // Removing the own profile leaves the group entries in place.
            if (profile == null) a.remove("own") else a["own"] = profile.toJson()
        } else {
            val groups = LinkedHashMap<String, JsonElement>((a["groups"] as? JsonObject) ?: emptyMap())
            // A cleared group keeps a stamped marker instead of disappearing.
            groups[chat] = profile?.toJson() ?: buildJsonObject {
                put("cleared", true)
                put("at", now)
            }
            if (groups.isEmpty()) a.remove("groups") else a["groups"] = JsonObject(groups)
        }
        // An assistant with neither an own profile nor groups is dropped from the map.
        if (a.isEmpty()) assistants.remove(key) else assistants[key] = JsonObject(a)
        // Top-level settings keys other than `KEY` are carried over in their original order.
        val settingsNext = LinkedHashMap<String, JsonElement>(settings)
        // The `KEY` object is rebuilt from scratch, so only `v` and `assistants` are kept under
        // it.
        settingsNext[KEY] = buildJsonObject {
            put("v", 1)
            put("assistants", JsonObject(assistants))
        }
        return JsonObject(settingsNext)
    }

    /** The stored raw entry: the own profile when [chat] is null, otherwise the group's. */
    fun entry(settings: JsonObject?, key: String, chat: String?): JsonObject? =
        if (chat == null) {
            // Returns the raw stored object, including a cleared marker, unlike `group`, which
            // returns null for it.
            entry(settings, key)?.get("own") as? JsonObject
        } else {
            (entry(settings, key)?.get("groups") as? JsonObject)?.get(chat) as? JsonObject
        }

    /** The `at` stamp of an entry; -1 when absent. */
    private fun atOf(e: JsonElement?): Long = getLong((e as? JsonObject)?.get("at")) ?: -1L

    /** [mine] if it is newer than what was [written], otherwise null. */
    fun toPush(mine: JsonObject?, written: JsonElement?): JsonObject? =
        mine?.takeIf { atOf(it) > atOf(written) }

    /**
     * The [written] entry if it should replace [mine]: when there is nothing local,
     * any entry that is not a clear marker; otherwise only a newer one.
     */
    fun toImport(mine: JsonObject?, written: JsonElement?): JsonObject? {
        val theirs = written as? JsonObject ?: return null
        return if (mine == null) {
            // With nothing stored locally there is nothing to clear, so a cleared marker from the
            // other side is not imported.
            theirs.takeIf { getBool(it["cleared"]) != true }
        } else {
            // The stamp must be strictly newer. If both stamps are 5, the local entry stays.
            theirs.takeIf { atOf(theirs) > atOf(mine) }
        }
    }

    /** Store the raw entry [e] as the own profile or the group's. Returns the updated settings. */
    fun withEntry(settings: JsonObject, key: String, chat: String?, e: JsonObject): JsonObject {
        val assistants = LinkedHashMap<String, JsonElement>(
            (settings[KEY]?.get("assistants") as? JsonObject) ?: emptyMap(),
        )
        val a = LinkedHashMap<String, JsonElement>((assistants[key] as? JsonObject) ?: emptyMap())
        if (chat == null) {
            // The raw entry is stored without being parsed, so cleared markers and unknown fields
            // pass through as received.
            a["own"] = e
        } else {
            val groups = LinkedHashMap<String, JsonElement>((a["groups"] as? JsonObject) ?: emptyMap())
            groups[chat] = e
            a["groups"] = JsonObject(groups)
        }
        assistants[key] = JsonObject(a)
        val settingsNext = LinkedHashMap<String, JsonElement>(settings)
        settingsNext[KEY] = buildJsonObject {
            put("v", 1)
            put("assistants", JsonObject(assistants))
        }
        return JsonObject(settingsNext)
    }

    /** Adopt [theirs] if [toImport] accepts it, otherwise return [settings] unchanged. */
    fun withNewer(settings: JsonObject, key: String, chat: String?, theirs: JsonObject): JsonObject =
        toImport(entry(settings, key, chat), theirs)?.let { withEntry(settings, key, chat, it) } ?: settings

    /**
     * The text of a problem reported by the companion; null when `ok` is true. A reply
     * without an error code is treated as an outdated companion.
     */
    fun problem(r: JsonElement?): String? {
        // Anything other than an explicit `true` for `ok` counts as a problem.
        if (getBool(r["ok"]) == true) return null
        return when (getStr(r["errorCode"])) {
            "no-bot" -> "Ассистента ещё нет ни в одной группе — настройки дойдут, когда вы его добавите"
            "not-bound" -> "Ассистент ещё не подключился к этой группе на своём компьютере" +
                " — настройки дойдут, как только подключится"
            // A reply without `errorCode` is handled the same way as `unsupported`.
            null, "unsupported" -> "На компьютере ассистента старая версия ZenmeRex" +
                " — настройки дойдут после обновления"
            else -> getStr(r["error"])?.takeIf { it.isNotBlank() }
                ?: "Компьютер ассистента не принял настройки"
        }
    }

    /** A USD amount for display: whole numbers without a fraction, a comma otherwise. */
    fun usd(v: Double): String =
        (if (v % 1.0 == 0.0) v.toLong().toString() else v.toString().replace('.', ',')) + " \$"

    /** A rough cost/time estimate for the chosen window; null for [Sees.Nothing]. */
    fun windowHint(n: Int, sees: Sees, model: String?): String? {
        // Relative price of the model.
        val rate = when {
            // A profile with no model is priced like sonnet. Any model name matching neither haiku
            // nor sonnet gets the highest rate.
            model == null -> 3.0
            model.contains("haiku", ignoreCase = true) -> 1.0
            model.contains("sonnet", ignoreCase = true) -> 3.0
            else -> 5.0
        }
        return when (sees) {
            Sees.Nothing -> null
            Sees.Retell, Sees.RetellWhitelist -> {
                // For n = 30 with no model (rate 3): (30·70 + 900)·3/1e6 = 0.009, and
                // 30·30·3·5/1e6 = 0.0135. The total is 0.0225, which `money` shows as "0,02 $".
                val usd = (n * 70 + 900) * rate / 1e6 + n * 30 * rate * 5 / 1e6
                // The per-message time scales with the rate but never drops below 0.6 of the base.
                // For haiku (rate 1) and n = 30: 3 + 30·0.3·0.6 = 8.4, truncated to 8 s. For rate
                // 3: 3 + 9 = 12 s.
                val seconds = (3 + n * 0.3 * (rate / 3.0).coerceAtLeast(0.6)).toInt()
                "Пересказ $n сообщений ≈ ${money(usd)} и ~$seconds с — готовится заранее, зов его не ждёт"
            }
            Sees.Raw -> {
                // This assumes about 70 tokens per message, so 30 messages give 2100 tokens.
                val t = n * 70
                "≈ $t ${ruPlural(t, "токен", "токена", "токенов")} к каждому зову самого ассистента"
            }
        }
    }

    /**
     * Rounds to whole cents with `rint`, which rounds halves to even. `toString` can drop a
     * trailing zero, so 0.10 prints as "0,1 $".
     */
    private fun money(usd: Double): String =
        if (usd < 0.01) "меньше цента"
        else (Math.rint(usd * 100) / 100).toString().replace('.', ',') + " \$"

    /** Whether the profile sheet is offered for this server; not for `happier`. */
    fun offered(server: String): Boolean = server.lowercase() != "happier"

    /** The request for the profile RPC; `group` and `profile` are omitted when null. */
    fun request(assistant: String, chat: String?, profile: JsonObject?): JsonObject = buildJsonObject {
        put("assistant", assistant)
        // `group` is omitted for the assistant's own profile.
        if (chat != null) put("group", chat)
        if (profile != null) put("profile", profile)
    }
}
