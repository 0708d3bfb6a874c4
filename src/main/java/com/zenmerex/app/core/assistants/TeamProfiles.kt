/*
 * Reads and writes per-assistant profiles inside a JSON settings object: under KEY each assistant
 * has an own profile and a map of group entries, and under PENDING_JOINS orders to add a bot to a
 * group are keyed by group and then by bot. Every write returns a new settings object, or the
 * given one when nothing changes. Profile.toJson and Profile.of convert a profile to and from its
 * stored shape, with `of` checking each field and falling back to a base, and group reads inherit
 * from the own profile through forNewGroup. Syncing a local entry with a written one compares
 * membership generation first and then `at`, through toPush, toImport and withNewer. A pending
 * join goes through withPendingJoin, withConfirmedPendingJoin and attemptPendingJoin, and
 * withInitialJoinProfile writes the group profile only after the order is marked attempted and has
 * a generation.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Per-assistant profiles kept in the settings blob: own settings and a rule per
 * group live apart, and pending group joins are kept under their own key.
 */
object TeamProfiles {
    /**
     * Top-level settings key whose object holds a version `v` and an `assistants` map from
     * assistant key to `own` and `groups` entries; with and withEntry rebuild it with just those
     * two fields.
     */
    const val KEY = "homeagentTeamProfilesV1"

    /** Pending group joins, keyed by group and then by bot. */
    const val PENDING_JOINS = "homeagentTeamPendingJoinsV1"

    const val RPC = "zenmerex.team.v1.profile"

    const val STATUS_RPC = "zenmerex.team.v1.status"

    /** Lowest history scope version that applies a group's history settings. */
    const val HISTORY_SCOPE_VERSION = 1

    /**
     * Both listed names match PLACE_AGENT, the pattern Profile.of uses to accept a stored agent.
     */
    val PLACE_AGENTS = listOf("claude", "codex")

    /**
     * A lowercase letter followed by up to 63 lowercase letters, digits or hyphens, so 1 to 64
     * characters; Profile.of ignores a stored agent that does not match.
     */
    private val PLACE_AGENT = Regex("[a-z][a-z0-9-]{0,63}")
    /**
     * One to 64 ASCII letters, digits, underscores or hyphens; ids with spaces or any other
     * character are dropped by memberIds.
     */
    private val MEMBER_ID = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * Keeps valid ids in first-seen order, drops duplicates and caps the result at 200; for
     * example ["a", "a", "b c"] gives ["a"]. Used both when reading and when writing whitelists,
     * so stored lists keep these rules.
     */
    private fun memberIds(ids: List<String>) =
        ids.filter { it.matches(MEMBER_ID) }.distinct().take(200)

    /**
     * Choices offered for burst; Profile.of itself accepts any burst from 1 to 20.
     */
    val BURSTS = listOf(1, 2, 3, 5, 10)

    /**
     * Bounds for the group message window; a stored window outside 5..200 reads back as
     * WINDOW_DEFAULT, not as the base profile's window.
     */
    const val WINDOW_MIN = 5
    const val WINDOW_MAX = 200
    const val WINDOW_DEFAULT = 30

    /**
     * User-facing text for when the assistant's computer is not connected.
     */
    const val OFFLINE = "Компьютер ассистента не в сети — настройки дойдут, когда он появится"

    /** Steps offered for the daily spend limit. */
    val DAILY_USD = listOf(0.0, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0)

    const val DESCRIPTION_MAX = 512
    const val ABOUT_MAX = 2000

    /** Who the assistant answers in a group. */
    enum class Answers(
        val id: String,
        val title: String,
        val subtitle: String,
        /** Shown as a risky choice. */
        val risky: Boolean = false,
        /** Title and subtitle shown during a trial. */
        val trialTitle: String? = null,
        val trialSubtitle: String? = null,
    ) {
        /**
         * Default for Profile.answers, and the value forNewGroup turns Whitelist into.
         */
        Owner(
            "owner", "Только мне", "Другие могут позвать — ответа не будет",
            trialTitle = "Только мне", trialSubtitle = "Другие могут позвать — ответа не будет",
        ),
        /**
         * The only entry without trial texts, which is why inTrial swaps it for Everyone.
         */
        Double(
            "double", "Всем через двойника", "Вам отвечает ассистент лично, остальным — двойник: без вашей переписки и личной памяти",
        ),
        /**
         * forNewGroup resets this to Owner, since the whitelist it relies on is cleared for a new
         * group.
         */
        Whitelist("whitelist", "Мне и выбранным", "Вам и выбранным людям — ассистент лично, остальным — двойник",
            trialTitle = "Мне и выбранным", trialSubtitle = "Выбранным — ассистент в клетке этой группы, остальные не будят"),
        /**
         * The only entry flagged risky.
         */
        Everyone(
            "everyone", "Всем напрямую", "Ассистент лично отвечает всем — на свой страх и риск", risky = true,
            trialTitle = "Всем", trialSubtitle = "Всем — ассистент в клетке этой группы, с её ограничениями",
        ),
        ;

        /** During a trial, Double is offered as Everyone. */
        fun inTrial(): Answers = if (this == Double) Everyone else this

    }

    /** Whose messages the assistant knows when it's called. */
    enum class Sees(val id: String, val title: String) {
        /**
         * Selected survives only with at least one valid member id; toJson and Profile.of both
         * turn it into Call otherwise.
         */
        Call("call", "Только обращение"), Selected("selected", "Сообщения выбранных"),
        /**
         * Stored under the id "raw", not under its own name.
         */
        Recent(
            "raw",
            "Последние сообщения",
        ),
    }

    /** How long the assistant keeps talking to other bots. */
    enum class BotTalk(
        val id: String,
        val title: String,
        val subtitle: String,
    ) {
        /**
         * Default for Profile.botTalk; an unknown stored id falls back to the base profile's
         * value.
         */
        Short(
            "short",
            "Коротко",
            "Два своих ответа ботам подряд",
        ),
        Long(
            "long",
            "Подольше",
            "До десяти — спор, игра, обсуждение",
        ),
    }

    /** Areas of the assistant's memory; sensitive ones are marked. */
    enum class MemoryArea(
        val id: String,
        val title: String,
        val subtitle: String,
        val sensitive: Boolean = false,
    ) {
        Work("работа", "Работа", "Задачи, проекты, договорённости по делу"),
        Home("дом", "Дом", "Быт, покупки, дела по дому"),
        People("люди", "Люди", "Кто есть кто, о ком шла речь"),
        /**
         * This area and the four after it are marked sensitive; the first three are not.
         */
        Personal("личное", "Личное", "Всё, что не отнесено к другим областям", true),
        Health("здоровье", "Здоровье", "Самочувствие, врачи, лекарства", true),
        Money("деньги", "Деньги", "Траты, платежи, финансы", true),
        Relations("отношения", "Отношения", "Близкие и отношения", true),
        Where("где человек", "Где вы", "Где вы сейчас и куда едете", true),
    }

    /** A ready set of group settings; [build] applies it to a profile. */
    enum class Preset(
        val title: String,
        val subtitle: String,
        val build: (Profile) -> Profile,
    ) {
        /**
         * Each preset sets only these eight fields and leaves the rest, group rules included, as
         * they are.
         */
        Careful(
            "Осторожно",
            "Только блокнот группы, коротко",
            { p ->
                p.copy(
                    notebook = true,
                    plane = false,
                    react = true,
                    writeNotebook = true,
                    toOwner = true,
                    real = true,
                    burst = 3,
                    botTalk = BotTalk.Short,
                )
            },
        ),
        /**
         * Differs from Careful only in turning plane on and a burst of 5.
         */
        Work(
            "Работа",
            "Задачи проекта и блокнот, без болтовни",
            { p ->
                p.copy(
                    notebook = true,
                    plane = true,
                    react = true,
                    writeNotebook = true,
                    toOwner = true,
                    real = true,
                    burst = 5,
                    botTalk = BotTalk.Short,
                )
            },
        ),
        /**
         * Turns the notebook and writing to it off and allows the longer bot talk. Careful and
         * Work both keep the notebook on and differ from each other in plane and burst, so at most
         * one preset can match a profile in presetOf.
         */
        Chat(
            "Поболтать",
            "Шутки, идеи, споры — без задач и личного",
            { p ->
                p.copy(
                    notebook = false,
                    plane = false,
                    react = true,
                    writeNotebook = false,
                    toOwner = false,
                    real = true,
                    burst = 3,
                    botTalk = BotTalk.Long,
                )
            },
        ),
        ;
    }

    /** The preset that leaves this profile exactly as it is, if any. */
    fun presetOf(p: Profile): Preset? = Preset.entries.firstOrNull { it.build(p) == p }

    /** The assistant's record, if there is one. */
    private fun entry(settings: kotlinx.serialization.json.JsonObject?, key: String): kotlinx.serialization.json.JsonObject? =
        ((settings?.get(KEY) as? kotlinx.serialization.json.JsonObject)
            ?.get("assistants") as? kotlinx.serialization.json.JsonObject)
            ?.get(key) as? kotlinx.serialization.json.JsonObject

    /** Bot-wide settings, if there are any. */
    fun own(settings: kotlinx.serialization.json.JsonObject?, key: String): Profile?
        = entry(settings, key)?.get("own")
            ?.let { Profile.of(it) }

    /** Their own settings for the group, if there are any. */
    fun group(settings: kotlinx.serialization.json.JsonObject?, key: String, chat: String): Profile? {
        // A missing record, or a groups value that is not an object, gives null.
        val r = entry(settings, key)
        val entry = r?.get("groups") as? kotlinx.serialization.json.JsonObject ?: return null
        // A chat with no entry also gives null, so effective falls back to the own profile.
        val own = entry.get(chat) ?: return null
        // A cleared group has no settings of its own.
        if (getBool(own.get("cleared")) == true) return null
        // Fields the group entry lacks come from the own profile with its group rules reset, or
        // from defaults when there is no own profile.
        val inherited = this.own(settings, key)?.forNewGroup() ?: Profile()

        // Profile.of does not take everything from this base: about, window, sees, both whitelists
        // and membershipGeneration are read from the group entry alone, so when missing there they
        // become empty, WINDOW_DEFAULT, Call or null.
        return Profile.of(own, inherited)
    }

    /**
     * The profile in force: the bot-wide one without a chat, otherwise the
     * group's, or the bot-wide one prepared for a new group.
     */
    fun effective(settings: kotlinx.serialization.json.JsonObject?, key: String, chat: String?): Profile {
        // Without an own profile, defaults stand in.
        val r = own(settings, key) ?: Profile()
        // The elvis binds after the whole call chain, so only the fallback goes through
        // forNewGroup and copy. That fallback keeps the generation of the stored group entry, so a
        // cleared tombstone still reports its membershipGeneration while its other settings come
        // from the own profile.
        return if (chat == null) r
        else group(settings, key, chat) ?: r
            .forNewGroup()
            .copy(membershipGeneration = (entry(settings, key, chat)?.let { generationOf(it) }))
    }

    /** Chats that have a group entry for this assistant. */
    fun groupsSet(settings: kotlinx.serialization.json.JsonObject?, key: String): Set<String>
        = (entry(settings, key)?.get("groups") as? kotlinx.serialization.json.JsonObject)?.keys ?: emptySet()

    /** Assistants that have a record in the settings. */
    fun assistantsSet(settings: kotlinx.serialization.json.JsonObject?): Set<String> =
        ((settings?.get(KEY) as? kotlinx.serialization.json.JsonObject)
            ?.get("assistants") as? kotlinx.serialization.json.JsonObject)?.keys ?: emptySet()

    /** An order to add a bot of an assistant to a group. */
    data class PendingJoin(
        val group: String,
        val assistant: String,
        val bot: String,
        val request: String,
        val attempted: Boolean = false,
        /** Order generation; an order without one is never attempted. */
        val generation: Int? = null,
        /** Profile written for the group once the join was attempted. */
        val initialProfile: kotlinx.serialization.json.JsonObject? = null,
        val creationId: String? = null,
    )

    /**
     * Flattens the group-then-bot map into a list. An order without a string assistant or request
     * is skipped; generation is kept only as a non-negative number that is not a JSON string, so
     * "3" or -1 read as null; attempted is true only when stored as true.
     */
    fun pendingJoins(settings: kotlinx.serialization.json.JsonObject?): List<PendingJoin> =
        ((settings?.get(PENDING_JOINS)) as? kotlinx.serialization.json.JsonObject)
            .orEmpty().flatMap { (group, byBot) ->
                ((byBot) as? kotlinx.serialization.json.JsonObject).orEmpty().mapNotNull { (bot, value) ->
                    val assistant = getStr(value.get("assistant")) ?: return@mapNotNull null
                    val request = getStr(value.get("request")) ?: return@mapNotNull null
                    PendingJoin(
                        group, assistant, bot, request,
                        attempted = getBool(value.get("attempted")) == true,
                        generation = (value.get("generation") as? kotlinx.serialization.json.JsonPrimitive)
                            ?.takeIf { !it.isString }?.intOrNull?.takeIf { it >= 0 },
                        initialProfile = value.get("initialProfile") as? kotlinx.serialization.json.JsonObject,
                        creationId = getStr(value.get("creationId")),
                    )
                }
            }

    /**
     * Adds, replaces or, with complete, removes one order and returns the new settings, or the
     * same settings object when nothing changes. Empty bot maps and an empty PENDING_JOINS are
     * removed rather than stored.
     */
    fun withPendingJoin(
        settings: kotlinx.serialization.json.JsonObject,
        join: PendingJoin,
        complete: Boolean = false,
        replace: Boolean = false,
    ): kotlinx.serialization.json.JsonObject {
        val all = (settings[PENDING_JOINS] as? kotlinx.serialization.json.JsonObject)
            ?.toMutableMap() ?: mutableMapOf()
        val byBot = ((all[join.group]) as? kotlinx.serialization.json.JsonObject)
            ?.toMutableMap() ?: mutableMapOf()
        if (complete) {
            // Only the exact recorded request can be completed.
            if (getStr(byBot[join.bot]?.get("request")) != join.request) return settings
            byBot.remove(join.bot)
        } else {
            // Without replace, an existing order for the same assistant is kept as is.
            val previous = byBot[join.bot]
            // An order from a different assistant for the same bot is overwritten even without
            // replace.
            if (!replace && getStr(previous?.get("assistant")) == join.assistant) return settings
            // Rebuilt from the join alone, so fields left null on it are dropped from the stored
            // order.
            byBot[join.bot] = kotlinx.serialization.json.JsonObject(
                buildMap {
                    put("assistant", kotlinx.serialization.json.JsonPrimitive(join.assistant))
                    put("request", kotlinx.serialization.json.JsonPrimitive(join.request))
                    put("attempted", kotlinx.serialization.json.JsonPrimitive(join.attempted))
                    join.generation?.let { put("generation", kotlinx.serialization.json.JsonPrimitive(it)) }
                    join.initialProfile?.let { put("initialProfile", it) }
                    join.creationId?.let { put("creationId", kotlinx.serialization.json.JsonPrimitive(it)) }
                },
            )
        }
        if (byBot.isEmpty()) all.remove(join.group) else all[join.group] = kotlinx.serialization.json.JsonObject(byBot)
        return kotlinx.serialization.json.JsonObject(settings.toMutableMap().apply {
            if (all.isEmpty()) remove(PENDING_JOINS) else put(PENDING_JOINS, kotlinx.serialization.json.JsonObject(all))
        })
    }

    /**
     * Replaces the recorded order for the same group and bot with [join] when
     * the observed request is the recorded one and the recorded order is not
     * of a later generation. Otherwise the settings stay as they are.
     */
    fun withConfirmedPendingJoin(
        settings: kotlinx.serialization.json.JsonObject,
        join: PendingJoin,
        observedRequest: String?,
    ): kotlinx.serialization.json.JsonObject {
        // There is at most one order per group and bot, since withPendingJoin keys orders by both.
        val current = pendingJoins(settings).firstOrNull {
            it.group == join.group && it.bot == join.bot
        }
        // Two tests: the join must carry a different request than the recorded one, and the
        // observed request must be the recorded one. With no recorded order, current is null and
        // the join is written only when observedRequest is also null.
        if (current?.request != join.request && current?.request == observedRequest) {
            // A missing generation counts as -1, below any stored one. Example: a recorded
            // generation 2 is replaced by a join of generation 3 or 2, since ties pass, but kept
            // against a join without a generation.
            val currentAuthority = current?.generation ?: -1
            val confirmedAuthority = join.generation ?: -1
            if (currentAuthority <=
                confirmedAuthority
            ) return withPendingJoin(settings, join, replace = true)
        }
        return settings
    }

    /**
     * Marks a recorded order as attempted. The join must equal a stored order in every field,
     * including request, generation and initialProfile, so a stale copy changes nothing; an
     * already attempted order or one without a generation is also left as is.
     */
    fun attemptPendingJoin(
        settings: kotlinx.serialization.json.JsonObject,
        join: PendingJoin,
    ): kotlinx.serialization.json.JsonObject = if (join.attempted || join.generation == null ||
        join !in pendingJoins(settings)) {
        settings
    } else {
        withPendingJoin(settings, join.copy(attempted = true), replace = true)
    }

    /**
     * Reads group.membershipGeneration; a string, a non-integer or a negative value gives null, as
     * in pendingJoins.
     */
    private fun generationOf(profile: kotlinx.serialization.json.JsonElement?): Int? =
        ((profile as? kotlinx.serialization.json.JsonObject)?.get("group") as? kotlinx.serialization.json.JsonObject)
            ?.get("membershipGeneration")?.let { (it as? kotlinx.serialization.json.JsonPrimitive)
                ?.takeIf { primitive -> !primitive.isString }?.intOrNull?.takeIf { it >= 0 } }

    /**
     * Writes the join's initial profile for an attempted, still pending join,
     * unless the group already has an entry of this or a later generation.
     */
    fun withInitialJoinProfile(
        settings: kotlinx.serialization.json.JsonObject,
        join: PendingJoin,
        now: Long,
    ): kotlinx.serialization.json.JsonObject {
        // Nothing is written without an initial profile or a generation.
        val profile = join.initialProfile ?: return settings
        val generation = join.generation ?: return settings
        // As in attemptPendingJoin, the join must still equal the stored order exactly, now with
        // attempted set.
        if (!join.attempted || join !in pendingJoins(settings)) return settings
        val previous = entry(settings, join.assistant, join.group)
        // An existing entry without a generation counts as 0, so a join of generation 0 never
        // overwrites an existing entry, tombstones included.
        if (previous != null && (generationOf(previous) ?: 0) >= generation) return settings
        // Is -1 when there is no entry or it has no `at`.
        val previousAt = atOf(previous)
        // Keeps the +1 below from overflowing.
        check(previousAt < Long.MAX_VALUE) { "Версия настроек ассистента не поддерживается" }
        // The new `at` is strictly later than the previous one even when the clock is behind.
        // Example: now 1000 and a previous at of 1500 give 1501; with no previous entry the result
        // is max(now, 0).
        val at = maxOf(now, previousAt + 1)
        // Goes through with, so the stored entry is the parsed and rewritten profile rather than
        // initialProfile verbatim.
        return with(
            settings,
            join.assistant,
            join.group,
            Profile.of(profile).copy(at = at, membershipGeneration = generation),
            at,
        )
    }

    /** Stores [profile] as the own or group entry; a null profile clears it. */
    fun with(
        settings: kotlinx.serialization.json.JsonObject,
        key: String,
        chat: String?,
        profile: Profile?,
        now: Long = 0L,
        membershipGeneration: Int? = profile?.membershipGeneration,
    ): kotlinx.serialization.json.JsonObject {
        // Each level is copied into a mutable map and rebuilt, so the given settings are left
        // unchanged.
        val entry = (settings.get(KEY) as? kotlinx.serialization.json.JsonObject)
            ?.get("assistants") as? kotlinx.serialization.json.JsonObject
        val all = entry?.toMutableMap() ?: mutableMapOf()
        val mine = (all[key] as? kotlinx.serialization.json.JsonObject)
            ?.toMutableMap() ?: mutableMapOf()
        if (chat == null) {
            // Clearing the own profile removes it outright, with no tombstone.
            if (profile == null) mine.remove("own") else mine["own"] = profile.toJson()
        } else {
            val groups = (mine["groups"] as? kotlinx.serialization.json.JsonObject)
                ?.toMutableMap() ?: mutableMapOf()
            // A cleared group stays as a tombstone with its time and generation.
            groups[chat] = profile?.toJson() ?: kotlinx.serialization.json.JsonObject(buildMap {
                put("cleared", kotlinx.serialization.json.JsonPrimitive(true))
                put("at", kotlinx.serialization.json.JsonPrimitive(now))
                membershipGeneration?.let { put("group", kotlinx.serialization.json.JsonObject(mapOf(
                    "membershipGeneration" to kotlinx.serialization.json.JsonPrimitive(it),
                ))) }
            })
            if (groups.isEmpty()) {
                mine.remove("groups")
            } else {
                mine["groups"] = kotlinx.serialization.json.JsonObject(groups)
            }
        }
        // An assistant left with neither own nor groups is dropped from the map.
        if (mine.isEmpty()) {
            all.remove(key)
        } else {
            all[key] = kotlinx.serialization.json.JsonObject(mine)
        }
        return kotlinx.serialization.json.JsonObject(
            settings.toMutableMap().apply {
                // KEY is rewritten with only `v` set to 1 and `assistants`; any other fields under
                // KEY are not carried over.
                put(KEY, kotlinx.serialization.json.JsonObject(mapOf("v" to kotlinx.serialization.json.JsonPrimitive(1), "assistants" to kotlinx.serialization.json.JsonObject(all))))
            },
        )
    }

    /** The stored own or group entry as is. */
    fun entry(settings: kotlinx.serialization.json.JsonObject?, key: String, chat: String?): kotlinx.serialization.json.JsonObject? {
        // A null chat selects the own entry.
        if (chat == null) return entry(settings, key)?.get("own")
            as? kotlinx.serialization.json.JsonObject
        return (entry(settings, key)?.get("groups") as? kotlinx.serialization.json.JsonObject)
            ?.get(chat) as? kotlinx.serialization.json.JsonObject
    }

    /** The entry's `at`, or -1 when there is none. */
    private fun atOf(e: kotlinx.serialization.json.JsonElement?): Long
        = (e as? kotlinx.serialization.json.JsonObject)?.get("at")?.let { getLong(it) } ?: -1L

    /** A higher membership generation wins; on a tie, the later `at` does. */
    private fun newer(theirs: kotlinx.serialization.json.JsonElement?,
        mine: kotlinx.serialization.json.JsonElement?): Boolean
        = ((generationOf(theirs) ?: 0) - (generationOf(mine) ?: 0)).let {
            // Generations are non-negative Ints, so their difference cannot overflow. Example:
            // theirs at generation 2 beats mine at 1 whatever the times; two entries without a
            // generation both count as 0 and compare by `at`, where equal times are not newer.
            if (it == 0) atOf(theirs) > atOf(mine) else it > 0
        }

    /** The local entry, if it is newer than the written one. */
    fun toPush(mine: kotlinx.serialization.json.JsonObject?, written: kotlinx.serialization.json.JsonElement?):
        kotlinx.serialization.json.JsonObject? = mine?.takeIf { newer(mine, written) }

    /** The written entry, if it should replace the local one. */
    fun toImport(mine: kotlinx.serialization.json.JsonObject?, written: kotlinx.serialization.json.JsonElement?)
        : kotlinx.serialization.json.JsonObject? {
            // A written value that is not an object is never imported.
            val e = written as? kotlinx.serialization.json.JsonObject ?: return null
            // Without a local entry, a cleared one is not imported.
            if (mine == null) return if (getBool(e["cleared"]) == true) null else e
            // The comparison is strict: an entry equal in generation and `at` stays local.
            return e.takeIf { newer(e, mine) }
        }

    /** Stores [e] as the own or group entry as is. */
    fun withEntry(
        settings: kotlinx.serialization.json.JsonObject,
        key: String,
        chat: String?,
        e: kotlinx.serialization.json.JsonObject,
    ): kotlinx.serialization.json.JsonObject {
        val entry = (settings.get(KEY) as? kotlinx.serialization.json.JsonObject)
            ?.get("assistants") as? kotlinx.serialization.json.JsonObject
        val all = entry?.toMutableMap() ?: mutableMapOf()
        val mine = (all[key] as? kotlinx.serialization.json.JsonObject)
            ?.toMutableMap() ?: mutableMapOf()
        if (chat == null) {
            mine["own"] = e
        } else {
            mine["groups"] = kotlinx.serialization.json.JsonObject(
                ((mine["groups"] as? kotlinx.serialization.json.JsonObject)
                    ?.toMutableMap() ?: mutableMapOf()).apply { put(chat, e) },
            )
        }
        // Unlike with, the entry is stored as given, tombstone or not, and nothing is removed.
        all[key] = kotlinx.serialization.json.JsonObject(mine)
        return kotlinx.serialization.json.JsonObject(
            settings.toMutableMap().apply {
                put(KEY, kotlinx.serialization.json.JsonObject(mapOf("v" to kotlinx.serialization.json.JsonPrimitive(1), "assistants" to kotlinx.serialization.json.JsonObject(all))))
            },
        )
    }

    /** Stores [theirs] when [toImport] accepts it. */
    fun withNewer(
        settings: kotlinx.serialization.json.JsonObject,
        key: String,
        chat: String?,
        theirs: kotlinx.serialization.json.JsonObject,
    ): kotlinx.serialization.json.JsonObject {
        // The local entry is read raw, so a local tombstone takes part in the comparison.
        val imported = toImport(entry(settings, key, chat), theirs) ?: return settings
        return withEntry(settings, key, chat, imported)
    }

    /**
     * Whole amounts print without decimals and others with a decimal comma: 2.0 gives "2 $", 0.5
     * gives "0,5 $".
     */
    fun usd(v: Double): String =
        (if (v % 1.0 == 0.0) v.toLong().toString() else v.toString().replace('.', ',')) + " $"

    /**
     * False only for the server name "happier", compared without regard to case.
     */
    fun offered(server: String): Boolean = server.lowercase() != "happier"

    /** A message for the user about the daemon's answer, or null when it is fine. */
    fun problem(r: kotlinx.serialization.json.JsonElement?, checkHistoryScope: Boolean = false): String? {
        // A successful answer still produces a message when the history check is asked for and the
        // daemon reports a lower history scope version.
        if (getBool(r.get("ok")) == true) {
            // A missing or string-typed version counts as 0, which is below HISTORY_SCOPE_VERSION.
            val version = (r.get("historyScopeVersion") as? kotlinx.serialization.json.JsonPrimitive)
                ?.takeIf { !it.isString }?.intOrNull ?: 0
            return if (checkHistoryScope && version < HISTORY_SCOPE_VERSION) {
                "Обновите ZenmeRex на компьютере ассистента, чтобы применились настройки истории этой группы"
            } else {
                null
            }
        }
        // Known codes map to fixed texts; any other code shows the daemon's own error when it is
        // not blank, and a generic rejection otherwise.
        return when (getStr(r.get("errorCode"))) {
            // No error code at all also means an old daemon.
            null, "unsupported" -> "На компьютере ассистента старая версия ZenmeRex " +
                "— настройки дойдут после обновления"
            "not-bound" -> "Ассистент ещё не подключился к этой группе " +
                "на своём компьютере — настройки дойдут, как только подключится"
            "no-bot" -> "Ассистента ещё нет ни в одной группе — настройки " +
                "дойдут, когда вы его добавите"
            else -> getStr(r.get("error"))?.takeIf { it.isNotBlank() }
                ?: "Компьютер ассистента не принял настройки"
        }
}

    /** Body of a profile request to the assistant's computer. */
    fun request(
        assistant: String,
        chat: String?,
        profile: kotlinx.serialization.json.JsonObject?,
    ): kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.JsonObject(
        buildMap {
            // A null chat leaves out group, so the request concerns the own profile; a null
            // profile leaves out profile.
            put("assistant", kotlinx.serialization.json.JsonPrimitive(assistant))
            chat?.let { put("group", kotlinx.serialization.json.JsonPrimitive(it)) }
            profile?.let { put("profile", it) }
        },
    )

    /**
     * Settings of an assistant, own or for a group; written by [toJson] and
     * read back by [Companion.of].
     *
     * @param membershipGeneration group membership generation, if known.
     */
    data class Profile(
        val notebook: Boolean = true,
        val plane: Boolean = false,
        val files: List<String> = emptyList(),
        /** MCP server name to whether it is switched on. */
        val mcp: Map<String, Boolean> = emptyMap(),
        val react: Boolean = true,
        val writeNotebook: Boolean = true,
        val toOwner: Boolean = true,
        val real: Boolean = true,
        val burst: Int = 3,
        val refillMinutes: Int = 10,
        val botTalk: BotTalk = BotTalk.Short,
        val dailyUsd: Double = 2.0,
        val model: String? = null,
        val about: String = "",
        val at: Long = 0L,
        val answers: Answers = Answers.Owner,
        val sees: Sees = Sees.Call,
        val window: Int = WINDOW_DEFAULT,
        val answersWhitelist: List<String> = emptyList(),
        val seesWhitelist: List<String> = emptyList(),
        val missed: Missed = Missed.One,
        val effort: String? = null,
        val agent: String? = null,
        val provider: String? = null,
        val memoryAreas: List<String> = emptyList(),
        val membershipGeneration: Int? = null,
    ) {
        /** This profile as the start for a new group: group rules reset to defaults. */
        fun forNewGroup(): Profile = copy(
            answers = if (answers == Answers.Whitelist) Answers.Owner else answers,
            sees = Sees.Call,
            window = WINDOW_DEFAULT,
            answersWhitelist = emptyList(),
            seesWhitelist = emptyList(),
            membershipGeneration = null,
        )

        // Servers not in the map count as off.
        fun mcpOn(name: String): Boolean = mcp[name] == true

        fun with(p: Preset): Profile = p.build(this)

        /** The profile as stored in the settings blob. */
        fun toJson(): kotlinx.serialization.json.JsonObject {
            // Selected without any valid member falls back to Call.
            val writer =
                if (sees == Sees.Selected && memberIds(seesWhitelist).isEmpty()) Sees.Call else sees
            // knows, can, limits, mcp, memoryAreas, group and at are always written; model,
            // effort, agent, provider and about only when set.
            return kotlinx.serialization.json.JsonObject(
                buildMap {
                    put(
                        "knows",
                        kotlinx.serialization.json.JsonObject(
                            mapOf(
                                "notebook" to kotlinx.serialization.json.JsonPrimitive(notebook),
                                "plane" to kotlinx.serialization.json.JsonPrimitive(plane),
                                "files" to kotlinx.serialization.json.JsonArray(files.map {
                                    kotlinx.serialization.json.JsonPrimitive(
                                        it,
                                    )
                                }),
                            ),
                        ),
                    )
                    put(
                        "can",
                        kotlinx.serialization.json.JsonObject(
                            mapOf(
                                "react" to kotlinx.serialization.json.JsonPrimitive(react),
                                // Writing to the notebook needs the notebook itself.
                                "notebook" to kotlinx.serialization.json.JsonPrimitive(writeNotebook && notebook),
                                "toOwner" to kotlinx.serialization.json.JsonPrimitive(toOwner),
                                "real" to kotlinx.serialization.json.JsonPrimitive(real),
                            ),
                        ),
                    )
                    // Limits are written as held, without the ranges Profile.of applies when
                    // reading them back.
                    put(
                        "limits",
                        kotlinx.serialization.json.JsonObject(
                            mapOf(
                                "burst" to kotlinx.serialization.json.JsonPrimitive(burst),
                                "refillMinutes" to kotlinx.serialization.json.JsonPrimitive(refillMinutes),
                                "botTalk" to kotlinx.serialization.json.JsonPrimitive(botTalk.id),
                                "dailyUsd" to kotlinx.serialization.json.JsonPrimitive(dailyUsd),
                            ),
                        ),
                    )
                    // Sorted by server name so the written order does not depend on map insertion
                    // order.
                    put("mcp", kotlinx.serialization.json.JsonObject(mcp.entries.sortedBy { it.key }
                        .associate { it.key to kotlinx.serialization.json.JsonPrimitive(it.value) }))
                    model?.let { put("model", kotlinx.serialization.json.JsonPrimitive(it)) }
                    effort?.let { put("effort", kotlinx.serialization.json.JsonPrimitive(it)) }
                    agent?.let { put("agent", kotlinx.serialization.json.JsonPrimitive(it)) }
                    // Nested as provider.key, which is where Profile.of reads it.
                    provider?.let { put("provider", kotlinx.serialization.json.JsonObject(mapOf(
                        "key" to kotlinx.serialization.json.JsonPrimitive(it),
                    ))) }
                    // Duplicates are dropped on write; reading keeps the list as stored apart from
                    // blank entries.
                    put("memoryAreas", kotlinx.serialization.json.JsonArray(memoryAreas.distinct()
                        .map { kotlinx.serialization.json.JsonPrimitive(it) }))

                    put(
                        "group",
                        kotlinx.serialization.json.JsonObject(
                            buildMap {
                                put("answers", kotlinx.serialization.json.JsonPrimitive(answers.id))
                                put("sees", kotlinx.serialization.json.JsonPrimitive(writer.id))
                                put("window", kotlinx.serialization.json.JsonPrimitive(window))
                                put("missed", kotlinx.serialization.json.JsonPrimitive(missed.id))
                                // Whitelists go through memberIds, so invalid ids, duplicates and
                                // anything past 200 are not written.
                                put("answersWhitelist", kotlinx.serialization.json.JsonArray(memberIds(answersWhitelist).map {
                                    kotlinx.serialization.json.JsonPrimitive(it)
                                }))
                                put("seesWhitelist", kotlinx.serialization.json.JsonArray(memberIds(seesWhitelist).map {
                                    kotlinx.serialization.json.JsonPrimitive(it)
                                }))
                                // A negative generation is not written.
                                membershipGeneration?.takeIf { it >= 0 }?.let {
                                    put("membershipGeneration",
                                        kotlinx.serialization.json.JsonPrimitive(it))
                                }
                            },
                        ),
                    )

                    // A blank about is left out; Profile.of reads a missing one as empty.
                    if (about.isNotBlank()) put("about", kotlinx.serialization.json.JsonPrimitive(about.take(2000)))
                    put("at", kotlinx.serialization.json.JsonPrimitive(at))
                },
            )
        }

        companion object {
            /** Reads a profile; missing or invalid fields come from [base]. */
            fun of(e: kotlinx.serialization.json.JsonElement?, base: Profile = Profile()): Profile {
                // Accepts only a JSON number that is an Int within min..max; a string such as "5"
                // or an out-of-range value gives null, so the caller's fallback applies.
                fun int(k: kotlinx.serialization.json.JsonElement?, min: Int, max: Int): Int? {
                    val numericJsonNumber = k as? kotlinx.serialization.json.JsonPrimitive ?: return null
                    if (numericJsonNumber.isString) return null
                    val numericNumber = numericJsonNumber.intOrNull ?: return null
                    return numericNumber.takeIf { it in min..max }

                }
                // Anything but an object leaves the base as it is.
                if (e !is kotlinx.serialization.json.JsonObject) return base
                val k = e.get("knows")
                val c = e.get("can")
                val l = e.get("limits")
                val g = e.get("group")
                val notebook = getBool(k.get("notebook")) ?: base.notebook
                // Read before sees, because Selected is only accepted with a non-empty list.
                val authors = memberIds(getArr(g.get("seesWhitelist"))?.mapNotNull { getStr(it) }.orEmpty())
                // Sees never falls back to the base: an unknown or missing id, or Selected without
                // valid authors, reads as Call.
                val sees = when {
                    getStr(g.get("sees")) == Sees.Recent.id -> Sees.Recent
                    getStr(g.get("sees")) == Sees.Selected.id && authors.isNotEmpty() -> Sees.Selected
                    else -> Sees.Call
                }
                val plane = getBool(k.get("plane")) ?: base.plane
                // Blank file names are dropped; a missing array keeps the base files.
                val files = ((k.get("files"))?.let { getArr(it) })
                    ?.mapNotNull { getStr(it)?.ifBlank { null } } ?: base.files
                // Servers whose value is not a boolean are skipped.
                val mcp = ((e.get("mcp")) as? kotlinx.serialization.json.JsonObject)?.entries
                    ?.mapNotNull { (n, v) -> getBool(v)?.let { n to it } }?.toMap() ?: base.mcp
                val react = getBool(c.get("react")) ?: base.react
                // Write access is forced off when the notebook is off, matching toJson.
                val writeNotebook = notebook && (getBool(c.get("notebook")) ?: base.writeNotebook)
                val toOwner = getBool(c.get("toOwner")) ?: base.toOwner
                val real = getBool(c.get("real")) ?: base.real
                // Example: a stored burst of 25 is outside 1..20, so the base burst is kept.
                val burst = int(l.get("burst"), 1, 20) ?: base.burst
                // The upper bound of 1440 is a day in minutes.
                val refillMinutes = int(l.get("refillMinutes"), 1, 1440) ?: base.refillMinutes
                val talk = BotTalk.entries.firstOrNull { it.id ==
                    getStr(l.get("botTalk")) } ?: base.botTalk
                // Must be a number, not a string, within 0 to 1000; otherwise the base amount
                // stays.
                val dailyUsd =
                    ((l.get("dailyUsd")) as? kotlinx.serialization.json.JsonPrimitive)
                    ?.takeIf { !it.isString }?.doubleOrNull?.takeIf { it in 0.0..1000.0 }
                        ?: base.dailyUsd
                val model = getStr(e.get("model"))?.ifBlank { null } ?: base.model
                // Cut to 2000 characters, the value of ABOUT_MAX; with no value it becomes empty
                // rather than the base's text.
                val about = getStr(e.get("about"))?.take(2000) ?: ""
                val at = getLong(e.get("at")) ?: base.at
                val answers = Answers.entries.firstOrNull { it.id == getStr(g.get("answers")) }
                    ?: base.answers
                // Out of range or missing gives WINDOW_DEFAULT, not the base window.
                val window = int(g.get("window"), WINDOW_MIN, WINDOW_MAX) ?: WINDOW_DEFAULT
                val missed = Missed.entries.firstOrNull { it.id == getStr(g.get("missed")) } ?: base.missed
                // "whitelist" is the older name of "answersWhitelist".
                val oldAllowList = getArr(g.get("answersWhitelist"))
                    ?: getArr(g.get("whitelist"))
                // The answer whitelist comes from either key and is filtered by memberIds; it is
                // never taken from the base.
                val list = memberIds(
                    oldAllowList?.mapNotNull { getStr(it) }.orEmpty(),
                )
                val effort = getStr(e.get("effort")) ?: base.effort
                // A value not matching PLACE_AGENT keeps the base agent.
                val agent = getStr(e.get("agent"))?.takeIf { it.matches(PLACE_AGENT) }
                    ?: base.agent
                val provider = getStr(e.get("provider")?.get("key")) ?: base.provider
                val memoryAreas = getArr(e.get("memoryAreas"))
                    ?.mapNotNull { getStr(it)?.ifBlank { null } }
                    ?: base.memoryAreas
                // Always from this entry, so a profile read with a base never inherits the base's
                // generation.
                val membershipGeneration = generationOf(e)
                // Positional arguments: the order must follow the constructor, where list fills
                // answersWhitelist and authors fills seesWhitelist.
                return Profile(
                    notebook, plane, files, mcp, react, writeNotebook, toOwner, real,
                    burst, refillMinutes, talk, dailyUsd, model, about, at, answers,
                    sees, window, list, authors, missed, effort, agent, provider,
                    memoryAreas,
                    membershipGeneration,
                )
            }
        }
    }

    /** A single edit, replayed on top of a newer profile by [applyTo]. */
    data class ProfileEdit(val before: Profile, val after: Profile) {
        /**
         * A three-way merge through JSON: keys that differ between before and after are written
         * onto latest, and the rest of latest stays as it is.
         */
        fun applyTo(latest: Profile): Profile {
            // Works recursively: a key present only in before is removed, two objects are patched
            // key by key, and any other change replaces the value.
            fun patch(
                fields: kotlinx.serialization.json.JsonObject,
                old: kotlinx.serialization.json.JsonObject,
                new: kotlinx.serialization.json.JsonObject,
            ): kotlinx.serialization.json.JsonObject {
                val out = fields.toMutableMap()
                for (key in old.keys + new.keys) {
                    val was = old[key]
                    val became = new[key]
                    // `at` is skipped at every level, so latest keeps its own time.
                    if (was == became || key == "at") continue
                    when {
                        became == null -> out.remove(key)
                        // If latest lacks the object, patching starts from an empty one.
                        was is kotlinx.serialization.json.JsonObject &&
                            became is kotlinx.serialization.json.JsonObject ->
                            out[key] = patch(
                                out[key] as? kotlinx.serialization.json.JsonObject
                                    ?: kotlinx.serialization.json.JsonObject(emptyMap()),
                                was,
                                became,
                            )
                        else -> out[key] = became
                    }
                }
                return kotlinx.serialization.json.JsonObject(out)
            }

            val oldJson = before.toJson()
            val newJson = after.toJson()
            // Example: the edit turned react off while latest meanwhile set burst to 5; the result
            // has react off and burst 5.
            val merged = patch(latest.toJson(), oldJson, newJson).toMutableMap()
            // toJson always writes a group object, so this cast holds.
            val group = (merged["group"] as kotlinx.serialization.json.JsonObject).toMutableMap()
            // Group settings that belong together are taken whole from the edit.
            listOf(
                listOf("sees", "window", "seesWhitelist"),
                listOf("answers", "answersWhitelist"),
            ).forEach { keys ->
                if (keys.any {
                        // If any key of a linked set changed, the whole set comes from after.
                        // Example: changing sees from call to selected with seesWhitelist [a],
                        // while latest held window 50, yields after's sees, window and list
                        // together. checkNotNull holds because toJson always writes these keys.
                        oldJson["group"]?.get(it) !=
                            newJson["group"]?.get(it)
                    }
                ) keys.forEach { group[it] = checkNotNull(newJson["group"].get(it)) }
            }
            merged["group"] = kotlinx.serialization.json.JsonObject(group)
            // Parsing again applies Profile.of's rules, such as turning Selected with no members
            // into Call.
            return Profile.of(kotlinx.serialization.json.JsonObject(merged))
        }
    }

    /** How to answer messages that piled up before the assistant replied. */
    enum class Missed(val id: String, val title: String, val subtitle: String) {
    /**
     * Default for Profile.missed; an unknown stored id keeps the base value.
     */
    One(
        "one", "Ответить одним сообщением", "Один ответ на всё, что накопилось, — только на то, что ещё нужно"
    ),
    None("none", "Не отвечать", "Ответит только на новые обращения"), Each("each",
        "На каждое сообщение",
        "Отдельный ответ на каждое — так тратится больше лимита"),
    }
}
