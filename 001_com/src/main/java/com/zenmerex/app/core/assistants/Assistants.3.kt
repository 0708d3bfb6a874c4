package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.AssistantLinks
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Помощники — сессии, чей `path` лежит в папке `<home>/ZenmeRex/assistants/<slug>/`.
 * Здесь — классификация сессий (помощник / работа / двойник), slug-и и имена, роли, аватары
 * и доступ к памяти, хранящиеся в `zenmerexAssistantsV1`.
 */
object Assistants {

    fun folder(home: String, slug: String): String =
        RemotePath.join(RemotePath.join(RemotePath.join(home, "ZenmeRex"), "assistants"), slug)

    fun slugOf(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val parts = path.replace('\\', '/').trimEnd('/').split('/')
        val n = parts.size
        // Backslashes are normalised and trailing slashes dropped, so
        // "…\HomeAgent\assistants\anna\" still gives "anna".
        if (n >= 3 && parts[n - 3] == "ZenmeRex" && parts[n - 2] == "assistants") return parts[n - 1].takeIf { it.isNotBlank() }
        return null
    }

    /**
     * Слаг помощника по пути — или null, если сессия лежит в папке помощника, но назначена кем-то
     * другим ([AssistantLinks.assignedBy] не null).
     */
    fun assistantSlug(s: SessionInfo): String? {
        val slug = slugOf(s.path) ?: return null
        return if (AssistantLinks.assignedBy(s.metadata) == null) slug else null
    }

    fun isAssistant(s: SessionInfo): Boolean = assistantSlug(s) != null
    /**
     * A session in an assistant folder that is assigned by someone else counts as work, unless it
     * is a chat or a double.
     */
    fun isWork(s: SessionInfo): Boolean = !People.isChat(s) && !isAssistant(s) && !isTeamDouble(s)

    /** Авто-сессия двойника: путь из team/games/places (см. [isTeamDouble] по пути) или метадата `zenmerexTableV1`. */
    fun isTeamDouble(s: SessionInfo): Boolean = isTeamDouble(s.path) || s.metadata?.get("homeagentTableV1") != null

    /** `*-places-…-(task-)group-…-work` — id проекта группового места. */
    private val PLACE_PROJECT = Regex("-places-.+-(task-)?group-[A-Za-z0-9_-]+-work$")

    /** Id проекта двойника: содержит `-ZenmeRex-team-` / `-ZenmeRex-games-` или подходит под [PLACE_PROJECT]. */
    fun isTeamDoubleProject(projectId: String?): Boolean =
        projectId != null && (projectId.contains("-ZenmeRex-team-") ||
            projectId.contains("-ZenmeRex-games-") || PLACE_PROJECT.containsMatchIn(projectId))

    fun isTeamDouble(path: String?): Boolean {
        if (path == null) return false
        val parts = path.replace('\\', '/').trimEnd('/').split('/')
        val n = parts.size
        // Needs two segments after "team", for example "<home>/ZenmeRex/team/a/b".
        // "<home>/ZenmeRex/team/a" is not matched.
        if (n >= 4 && parts[n - 3] == "team" && parts[n - 4] == "ZenmeRex") return true     // <home>/ZenmeRex/team/<…>/<…>
        if (n >= 3 && parts[n - 2] == "games" && parts[n - 3] == "ZenmeRex" && parts[n - 1].isNotBlank()) return true  // <home>/ZenmeRex/games/<game-id>
        // …/places/<…>/<…>/(task-)group-…/work
        return n >= 5 && parts[n - 1] == "work" && parts[n - 5] == "places" &&
            (parts[n - 2].startsWith("group-") || parts[n - 2].startsWith("task-group-"))
    }

    // ── Slug ──
    /**
     * Slug-id помощника из имени: транслит ([latin]), kebab-case, не длиннее 40 символов,
     * `assistant`, если пусто.
     */
    fun slug(name: String): String =
        latin(name).replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).trim('-').ifBlank { "assistant" }

    /** Имя в нижнем регистре, каждая буква заменена по [TRANSLIT]; остальные символы остаются как есть. */
    fun latin(name: String): String = name.trim().lowercase().map { TRANSLIT[it] ?: it.toString() }.joinToString("")

    /**
     * Characters missing from this map pass through latin unchanged, and slug then turns any non
     * [a-z0-9] run into "-". 'ъ' and 'ь' map to "", so they vanish without leaving a hyphen.
     */
    private val TRANSLIT = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch", 'ъ' to "",
        'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )

    /** Первый свободный slug (`name` → `name-2` → …). */
    fun freeSlug(base: String, taken: Set<String>): String {
        if (base !in taken) return base
        // With taken = {a, a-2}, the result is "a-3".
        var i = 2; while ("$base-$i" in taken) i++; return "$base-$i"
    }

    // ── Аватары: ключ = machineId + "/" + slug, пакет в zenmerexAssistantsV1.avatars ──
    fun avatarKey(machineId: String?, slug: String): String = "${machineId.orEmpty()}/$slug"
    /**
     * Null for non-assistants, including sessions in an assistant folder that are assigned by
     * someone else. A null machineId gives "/<slug>".
     */
    fun avatarKey(session: SessionInfo): String? = assistantSlug(session)?.let { avatarKey(session.machineId, it) }

    fun avatarOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session)
        // A blank pack in an existing entry gives null without the legacy fallback. The fallback
        // is used only when the key has no entry object.
        val entry = key?.let { (settings.get("homeagentAssistantsV1")?.get("avatars")?.get(it)) as? JsonObject }
        if (entry != null) return entry.get("pack")?.getStr()?.takeIf { it.isNotBlank() }
        return legacyAvatarOf(session.metadata) // мягкий фолбэк на старый ключ метадаты
    }
    fun avatarByKey(settings: JsonObject?, key: String): String? =
        settings.get("homeagentAssistantsV1")?.get("avatars")?.get(key)?.get("pack")?.getStr()?.takeIf { it.isNotBlank() }

    /**
     * Имя помощника из `zenmerexAssistantsV1.names[key]`; если его нет или оно пустое —
     * [Delegations.shortName] от `session.title`.
     */
    fun nameOf(settings: JsonObject?, session: SessionInfo): String {
        val key = avatarKey(session)
        val stored = key?.let { settings.get("homeagentAssistantsV1")?.get("names")?.get(it)?.getStr()?.trim() }
        // A blank stored name is treated as absent.
        return stored?.takeIf { it.isNotEmpty() } ?: Delegations.shortName(session.title)
    }

    /** Заголовок в списке: имя, а не сырой session.title. Относится только к чатам помощников. */
    fun chatTitle(settings: JsonObject?, session: SessionInfo): String =
        if (isAssistant(session)) nameOf(settings, session) else session.title

    /** Возвращает copy с новым именем помощника. */
    fun withName(settings: JsonObject, key: String, name: String): JsonObject {
        // A missing or non-object section starts empty. Other sub-keys such as avatars and roles
        // are copied over unchanged.
        val assistants = settings.get("homeagentAssistantsV1") as? JsonObject ?: JsonObject(emptyMap())
        val inner = assistants.toMutableMap()
        val names = (assistants.get("names") as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        names[key] = JsonPrimitive(name.trim())
        // "v" is rewritten to 1 on every write.
        inner["v"] = JsonPrimitive(1)
        inner["names"] = JsonObject(names)
        val merged = settings.toMutableMap()
        merged["homeagentAssistantsV1"] = JsonObject(inner)
        // Setting a name also marks the key in nameRoleSplitDone, so a later migrateNameRoles run
        // never splits or overwrites a name chosen by hand.
        return withDone(JsonObject(merged), "nameRoleSplitDone", key)
    }

    fun roleOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session) ?: return null
        val stored = settings.get("homeagentAssistantsV1")?.get("roles")?.get(key)?.getStr()?.trim()
        return stored?.takeIf { it.isNotEmpty() }
    }

    /** Возвращает copy с новой ролью помощника. */
    fun withRole(settings: JsonObject, key: String, role: String): JsonObject {
        val assistants = settings.get("homeagentAssistantsV1") as? JsonObject ?: JsonObject(emptyMap())
        val inner = assistants.toMutableMap()
        val roles = (assistants.get("roles") as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        roles[key] = JsonPrimitive(role.trim())
        inner["v"] = JsonPrimitive(1)
        inner["roles"] = JsonObject(roles)
        val merged = settings.toMutableMap()
        merged["homeagentAssistantsV1"] = JsonObject(inner)
        return withDone(JsonObject(merged), "nameRoleSplitDone", key)
    }

    /**
     * Делит «Имя — Роль» по первому разделителю " - ", " – " или " — " (с пробелами по краям).
     * Если разделителя нет или одна из частей пуста — null.
     */
    fun splitNameRole(name: String): Pair<String, String>? {
        // A dash splits only when it has a space on each side. So "Анна-Мария" stays whole, while
        // "Анна — повар" gives ("Анна", "повар").
        val m = Regex(" [-–—] ").find(name) ?: return null
        val left = name.substring(0, m.range.first).trim()
        // range.last is the trailing space of the match, so +1 starts right after it.
        val right = name.substring(m.range.last + 1).trim()
        return if (left.isNotEmpty() && right.isNotEmpty()) left to right else null
    }

    /**
     * Миграция один раз на ключ помощника (отметка в `nameRoleSplitDone`): сохранённое имя или
     * начало заголовка вида «Имя — Роль» делится на имя и роль, если роль для ключа ещё не задана.
     */
    fun migrateNameRoles(settings: JsonObject, sessions: Collection<SessionInfo>): JsonObject {
        val existingNames = settings.get("homeagentAssistantsV1")?.get("names") as? JsonObject ?: JsonObject(emptyMap())
        val titles = linkedMapOf<String, String>()
        for (s in list(sessions, settings)) {
            val key = avatarKey(s.session) ?: continue
            // Keeps the text before the first ':', '→', '·', '|' or '('. For example, "Анна —
            // повар: план" becomes "Анна — повар".
            titles[key] = s.session.title.split(':', '→', '·', '|', '(').first().trim()
        }
        // Stored names are written after the title-derived values, so for any key that already has
        // a name, that name is what gets split, not the title.
        for ((key, value) in existingNames) value.getStr()?.let { titles[key] = it }

        var out = settings
        for ((key, title) in titles) {
            // Read from out on every pass, so marks added earlier in this loop are seen.
            val done = out.get("homeagentAssistantsV1")?.get("nameRoleSplitDone")?.getArr().orEmpty().any { it.getStr() == key }
            if (done) continue
            val hasRole = out.get("homeagentAssistantsV1")?.get("roles")?.let { it as? JsonObject }?.containsKey(key) == true
            // withName runs before withRole; both add the key to nameRoleSplitDone. If a role
            // already exists for the key, nothing is split but the key is still marked done.
            if (!hasRole) splitNameRole(title)?.let { (name, role) -> out = withRole(withName(out, key, name), key, role) }
            out = withDone(out, "nameRoleSplitDone", key)
        }
        return out
    }

    fun memoryModeOf(settings: JsonObject?, session: SessionInfo): MemoryMode {
        // Без machineId — «Свой»; иначе — сохранённый `memoryAccess[key].mode` (по умолчанию тоже «Свой»).
        if (session.machineId.isNullOrBlank()) return MemoryMode.Own
        val key = avatarKey(session)
        val stored = key?.let { settings.get("homeagentAssistantsV1")?.get("memoryAccess")?.get(it)?.get("mode")?.getStr() }
        return memoryMode(stored)
    }
    /**
     * A null or unknown id gives Own.
     */
    fun memoryMode(id: String?): MemoryMode = MemoryMode.values().firstOrNull { it.id == id } ?: MemoryMode.Own

}
