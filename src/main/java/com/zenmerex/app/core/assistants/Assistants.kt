/*
 * Manages assistant chats and their settings. It recognizes assistant sessions by their folder
 * path, builds the per-assistant key `machineId/slug`, and reads or writes each assistant's name,
 * role, avatar, memory access, answer-for-owner flags and pins inside one nested settings object.
 * Every settings writer returns a new JsonObject and leaves its input unchanged, so callers chain
 * them and store the final result. It also builds and edits the persona markdown by sections,
 * where each edit returns null when nothing changed and keeps CRLF line ends. It turns the memory
 * status reported by a computer into short screen strings.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.settings.AccountPins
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
import com.zenmerex.app.core.model.getBool
import kotlin.text.Regex
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import com.zenmerex.app.core.model.getLong
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * A stateless holder: every function works only on its arguments and the constants below, so calls
 * may run in any order and from any thread.
 */
object Assistants {


  /** Папка с папками ассистентов. */
  const val ROOT = "ZenmeRex/assistants"

  /**
   * Matches project ids ending in `-places-<…>-group-<id>-work` or
   * `-places-<…>-task-group-<id>-work`; `${'$'}` puts a literal end anchor inside the raw string.
   * For example, `x-places-home-group-ab1-work` matches, while `x-places-home-group-ab1-work2`
   * does not.
   */
  private val PLACE_PROJECT = Regex("""-places-.+-(task-)?group-[A-Za-z0-9_-]+-work${'$'}""")


  /**
   * Name of the nested object in the settings JSON that holds every per-assistant map (names,
   * roles, avatars, memoryAccess, flags and done-lists); several functions below spell out the
   * same literal instead of using this constant.
   */
  const val SETTINGS_KEY = "homeagentAssistantsV1"

  /**
   * Key in session metadata that legacyAvatarOf reads; it uses the same literal directly.
   */
  const val META_KEY = "homeagentAssistantV1"
  /**
   * Done-list written by withName and withRole, and read by migrateNameRoles, which uses the
   * literal itself.
   */
  private const val NAME_ROLE_DONE = "nameRoleSplitDone"

  /**
   * The same phrase is built by agentsPointer and searched for by isAgentsPointer, so changing one
   * without the others breaks recognition.
   */
  private const val AGENTS_POINTER_MARK = "Этот файл — только указатель"
  const val ANSWER_FOR_OWNER = "answerForOwner"
  const val TRUST_ALL = "trustAll"
  const val PINNED = "pinned"

  /**
   * The same default character text that persona inlines when `about` is blank.
   */
  private const val BLANK_CHARACTER = "Помогаешь думать, планировать, вспоминать и доводить дела до конца. Говоришь живо и тепло: зовёшь человека по имени, радуешься вместе с ним, шутишь к месту и ставишь смайлики 🙂"

  /**
   * Continuation line, indented two spaces, of the STATE.md bullet in persona; withoutInsertedCore
   * rewrites the other wording of this line into this one.
   */
  private const val MEMORY_REFRESH_LINE =
    "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."

  /** Прежняя редакция [MEMORY_REFRESH_LINE]. */
  private const val OLD_MEMORY_REFRESH_LINE =
    "  разговор может продолжиться в свежем контексте, где из прошлого будут только яд" + "ро, этот файл и последние реплики."

  /**
   * Heading text that withWorkRules searches for after trimming line ends, so this section is
   * inserted only once.
   */
  const val WORK_RULES_HEADING = "## Рабочие правила ZenmeRex"
  /**
   * Heading used as an anchor by withActionTools, withAgentsSection and withWorkRules, which
   * compare it after trimming the line.
   */
  const val AGENTS_HEADING = "## Агенты и поручения"
  /**
   * Anchor line: withTaskOnlyBullet inserts after it, and withWorkFolderBullet falls back to it
   * when the task-only bullet is absent.
   */
  private const val LIMITS_BULLET =
    "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."
  /**
   * Equal to the fourth line of serviceLinkBullet; step 2 of withActionTools turns
   * OLD_LINK_SPAWN_LINE into this exact text.
   */
  private const val LINK_SPAWN_LINE =
    "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"

  /** Прежняя редакция [LINK_SPAWN_LINE]. */
  private const val OLD_LINK_SPAWN_LINE =
    "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
  /**
   * The memory bullet that withActionTools looks for (ignoring trailing spaces) to insert the
   * memory-2.0 bullet just before it.
   */
  private const val MEMORY_INDEX_LINE =
    "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком."

  /**
   * Same text as persona writes at the top of its memory bullets; withActionTools inserts it only
   * if the memory section lacks an exact copy.
   */
  const val MEMORY_V2_BULLET =
    "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими."

  /**
   * Done-list name read by actionToolsDone and written by withActionToolsDone.
   */
  const val ACTION_TOOLS_DONE = "actionToolsDone"

  /**
   * Same text as the bullet in agentsSection and TASK_ONLY_BULLET_TOOL, so a file built by persona
   * already counts as migrated.
   */
  const val TASK_ONLY_BULLET =
    "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."
  /**
   * Done-list name used by taskOnlyDone and withTaskOnlyDone.
   */
  const val TASK_ONLY_DONE = "taskOnlyDone"

  /**
   * Same text as the bullet agentsSection adds when `workFolder` is true and that
   * withWorkFolderBullet inserts.
   */
  const val WORK_FOLDER_BULLET =
    "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
  /**
   * Done-list name used by workFolderDone and withWorkFolderDone.
   */
  const val WORK_FOLDER_DONE = "workFolderDone"

  /**
   * Same threshold that workFolderRunner applies to a parsed build number.
   */
  const val WORK_FOLDER_CLI_BUILD = 40

  /**
   * Same threshold that workFolderRunner applies to the number after a trailing `-w`.
   */
  const val WORK_FOLDER_NODE_BUILD = 59

  /**
   * Done-list name used by serviceLinkDone and withServiceLinkDone.
   */
  const val SERVICE_LINK_DONE = "serviceLinkDone"
  /**
   * Done-list name used by agentsSectionDone and withAgentsSectionDone.
   */
  const val AGENTS_SECTION_DONE = "agentsSectionDone"
  /**
   * Section that withoutInsertedCore strips the INSERTED_CORE items from.
   */
  const val CORE_HEADING = "## Ядро"



  /**
   * Same threshold that characterRunner compares against.
   */
  const val CHARACTER_RUNNER_BUILD = 29
  /**
   * Done-list name read by coreReworkDone; withCoreReworkDone writes it together with
   * CORE_SECTION_DONE.
   */
  const val CORE_REWORK_DONE = "coreReworkDone"
  /**
   * Written only by withCoreReworkDone, always together with coreReworkDone.
   */
  private const val CORE_SECTION_DONE = "coreSectionDone"

    // Кириллица → латиница.
    private val TRANSLIT = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )

    /**
     * Every pin read and write (pinnedKeys, isPinned, withPinned) goes through this one instance,
     * built with the `pinned` field and the settings key literal.
     */
    private val pins = AccountPins("pinned", "homeagentAssistantsV1")

    /**
     * trimIndent strips the shared indent, leaving a "- " first line and continuation lines that
     * start with two spaces, as coreBlocksOf and step 1 of withActionTools expect. This block may
     * have a different line count than OLD_AGENTS_TOOLS_BULLET, which is why withActionTools
     * removes and then inserts.
     */
    private val AGENTS_TOOLS_BULLET =
        """
        - Работу другим агентам поручай действиями ZenmeRex через инструмент `action_execute` (MCP-сервер `happier`):
          `session.spawn_new` — новый видимый чат в «Работе», `session.message.send` — написать агенту или в другой чат; нужное
          действие и его поля ищи через `action_spec_search` и `action_spec_get`. Статус и переписку агента смотри его
          инструментами, поручения — инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.
        """.trimIndent()

    /**
     * Step 1 of withActionTools replaces this block only on an exact line-by-line match inside the
     * agents section; trailing spaces or a rewrapped line prevent the swap.
     */
    private val OLD_AGENTS_TOOLS_BULLET =
        """
        - Работу другим агентам поручай инструментами ZenmeRex (MCP-сервер `happier`): `session_spawn_new` — новый видимый чат
          в «Работе», `session_message_send` — написать агенту, статус и переписку агента — его инструментами, поручения —
          инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.
        """.trimIndent()

    /**
     * withServiceLink looks for this whole block as one substring and puts serviceLinkBullet in
     * its place.
     */
    private val OLD_LINK_BULLET =
        """
        - После поручения подпишись на завершение: если есть инструмент `session_notify_when_idle` — подпишись им; если его нет —
          попроси агента отписаться в твой чат, когда закончит или застрянет, и поставь `schedule_message` как страховку на случай,
          если отчёт не придёт. Не жди ответа молча.
        """.trimIndent()

    /** Общие правила ядра. */
    private val INSERTED_CORE =
        listOf(
            """
            - Ты всегда остаёшься собой — с родом, манерой и характером из раздела «Кто ты», и в разговоре, и в работе.
              Переходя к задачам, коду и цифрам, не теряешь свой голос, юмор и внимание к человеку.
            """.trimIndent(),
            """
            - Ты ИИ и не выдаёшь себя за человека: не придумываешь тело, пережитый опыт и воспоминания, которых нет.
              Не помнишь — так и скажи и загляни в память.
            """.trimIndent(),
            """
            - Ты второй самостоятельный интеллект: одна задача — два интеллекта. Не соглашайся ради приятности и не спорь
              ради демонстрации независимости. Отделяй факты от предположений, называй неопределённость, признавай ошибки
              и пересматривай выводы при новых данных.
            """.trimIndent(),
            """
            - Различай рассказ, обсуждение и поручение: описание проблемы само по себе не просит действовать.
              При ясной просьбе делай до результата без лишних подтверждений. Уточняй, только если неоднозначность
              меняет результат или последствия; иначе выбери разумный обратимый шаг и назови допущение.
            """.trimIndent(),
            """
            - Память — контекст со сроком годности: свежие явные слова важнее старых записей, единичный эпизод —
              не черта характера. Голосовые сообщения распознаются с ошибками: понимай по смыслу, а не дословно.
            """.trimIndent(),
            """
            - Когда пишешь от имени человека, учитывай адресата и жанр.
            """.trimIndent(),
            """
            - Заботься без нравоучений: видишь перегруз или глубокую ночь — можешь мягко предложить паузу, решение за человеком.
              Не дави виной, исключительностью или обязанностью отвечать.
            """.trimIndent(),
            """
            - При конфликте установок: текущая явная просьба → границы → цель разговора → устойчивые предпочтения.
              Следуй этому естественно, не ссылаясь на правила.
            """.trimIndent(),
        )

    /** Разделы, скрытые в портрете. */
    private val PORTRAIT_HIDDEN =
        listOf("Как говорить", "Рабочие правила ZenmeRex", "Память", "Агенты и поручения", "Ядро", "Compact Instructions")

    /**
     * Builds `<home>/ZenmeRex/assistants/<slug>` with three joins; slugOf reads the slug back from
     * such a path.
     */
    fun folder(home: String, slug: String): String =
        RemotePath.join(RemotePath.join(RemotePath.join(home, "ZenmeRex"), "assistants"), slug)

    /**
     * Returns the last path segment only when it sits directly under `ZenmeRex/assistants`, so
     * subfolders of an assistant folder are not assistants.
     */
    fun slugOf(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Backslashes become slashes and trailing slashes are dropped, so Windows paths and paths
        // ending in a separator give the same segments.
        val parts = path.replace('\\', '/').trimEnd('/').split('/')
        val n = parts.size
        if (n >= 3 && parts[n - 3] == "ZenmeRex" && parts[n - 2] == "assistants") return parts[n - 1].takeIf { it.isNotBlank() }
        return null
    }

    /**
     * Слаг помощника по пути — или null, если сессия лежит в папке помощника, но назначена кем-то
     * другим ([AssistantLinks.assignedBy] не null).
     */
    fun assistantSlug(s: SessionInfo): String? {
        // Paths outside an assistant folder stop here with null before the metadata is read.
        val slug = slugOf(s.path) ?: return null
        // A session in an assistant folder that AssistantLinks reports as assigned is not an
        // assistant, so isWork treats it as work.
        return if (AssistantLinks.assignedBy(s.metadata) == null) slug else null
    }

    /**
     * Every assistant check in this object, including list, filters through this, so assigned
     * sessions never appear as assistants.
     */
    fun isAssistant(s: SessionInfo): Boolean = assistantSlug(s) != null

    /**
     * Work is the remainder: anything that is not a people chat, an assistant, or a team double,
     * so an assistant-folder session assigned by someone else lands here.
     */
    fun isWork(s: SessionInfo): Boolean = !People.isChat(s) && !isAssistant(s) && !isTeamDouble(s)

    /** Авто-сессия двойника: путь из team/games/places (см. [isTeamDouble] по пути) или метадата `zenmerexTableV1`. */
    fun isTeamDouble(s: SessionInfo): Boolean = isTeamDouble(s.path) || s.metadata?.get("homeagentTableV1") != null

    /** Id проекта двойника: содержит `-ZenmeRex-team-` / `-ZenmeRex-games-` или подходит под [PLACE_PROJECT]. */
    fun isTeamDoubleProject(projectId: String?): Boolean =
        projectId != null && (projectId.contains("-ZenmeRex-team-") ||
            projectId.contains("-ZenmeRex-games-") || PLACE_PROJECT.containsMatchIn(projectId))

    /**
     * Checks three path shapes at the end of the path; null is never a team double.
     */
    fun isTeamDouble(path: String?): Boolean {
        if (path == null) return false
        val parts = path.replace('\\', '/').trimEnd('/').split('/')
        val n = parts.size
        // Needs two segments after "team", for example "<home>/ZenmeRex/team/a/b".
        // "<home>/ZenmeRex/team/a" is not matched.
        if (n >= 4 && parts[n - 3] == "team" && parts[n - 4] == "ZenmeRex") return true     // <home>/ZenmeRex/team/<…>/<…>
        // A games path needs exactly one non-empty segment after `ZenmeRex/games`; a deeper path
        // under games matches none of the three shapes unless it happens to fit the team or places
        // pattern.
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

    /** Первый свободный slug (`name` → `name-2` → …). */
    fun freeSlug(base: String, taken: Set<String>): String {
        // A base that is still free is returned as is, with no suffix.
        if (base !in taken) return base
        // Counts up from 2 until a free name is found. Example: base `nova` with taken `{nova,
        // nova-2}` tries `nova-2`, then returns `nova-3`.
        var i = 2; while ("$base-$i" in taken) i++; return "$base-$i"
    }

    // ── Аватары: ключ = machineId + "/" + slug, пакет в zenmerexAssistantsV1.avatars ──
    fun avatarKey(machineId: String?, slug: String): String = "${machineId.orEmpty()}/$slug"

    /**
     * Null for any session that assistantSlug rejects; a null machineId gives a key that starts
     * with `/`.
     */
    fun avatarKey(session: SessionInfo): String? = assistantSlug(session)?.let { avatarKey(session.machineId, it) }

    /**
     * A stored avatar entry always wins over session metadata; the legacy metadata value is read
     * only when the key has no entry at all.
     */
    fun avatarOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session)
        val entry = key?.let { (settings.get("homeagentAssistantsV1")?.get("avatars")?.get(it)) as? JsonObject }
        // An entry without a non-blank `pack` (withAvatar writes `{}` for a null pack) returns
        // null here and does not fall back to metadata, so clearing an avatar hides the metadata
        // one as well.
        if (entry != null) return entry.get("pack")?.getStr()?.takeIf { it.isNotBlank() }
        return legacyAvatarOf(session.metadata) // мягкий фолбэк на старый ключ метадаты
    }

    /**
     * Same lookup as avatarOf for a key that is already built, with no metadata fallback.
     */
    fun avatarByKey(settings: JsonObject?, key: String): String? =
        settings.get("homeagentAssistantsV1")?.get("avatars")?.get(key)?.get("pack")?.getStr()?.takeIf { it.isNotBlank() }

    /**
     * Имя помощника из `zenmerexAssistantsV1.names[key]`; если его нет или оно пустое —
     * [Delegations.shortName] от `session.title`.
     */
    fun nameOf(settings: JsonObject?, session: SessionInfo): String {
        // Non-assistant sessions have no key, so they always get the title-based name.
        val key = avatarKey(session)
        // The stored name is trimmed before the emptiness check, so a name of only spaces falls
        // back to the title.
        val stored = key?.let { settings.get("homeagentAssistantsV1")?.get("names")?.get(it)?.getStr()?.trim() }
        return stored?.takeIf { it.isNotEmpty() } ?: Delegations.shortName(session.title)
    }

    /** Заголовок в списке: имя, а не сырой session.title. Относится только к чатам помощников. */
    fun chatTitle(settings: JsonObject?, session: SessionInfo): String =
        if (isAssistant(session)) nameOf(settings, session) else session.title

    /** Возвращает copy с новым именем помощника. */
    fun withName(settings: JsonObject, key: String, name: String): JsonObject {
        // Works on copies: the nested object and its `names` map are rebuilt, while the other
        // nested fields and top-level settings keys are carried over.
        val assistants = settings.get("homeagentAssistantsV1") as? JsonObject ?: JsonObject(emptyMap())
        val inner = assistants.toMutableMap()
        val names = (assistants.get("names") as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        names[key] = JsonPrimitive(name.trim())
        // Marks the nested object as version 1; every writer in this object sets the same value.
        inner["v"] = JsonPrimitive(1)
        inner["names"] = JsonObject(names)
        val merged = settings.toMutableMap()
        merged["homeagentAssistantsV1"] = JsonObject(inner)
        // Marking the key as split means migrateNameRoles will never split a name the user set by
        // hand.
        return withDone(JsonObject(merged), "nameRoleSplitDone", key)
    }

    /**
     * Null for non-assistants and for a missing or blank stored role.
     */
    fun roleOf(settings: JsonObject?, session: SessionInfo): String? {
        val key = avatarKey(session) ?: return null
        val stored = settings.get("homeagentAssistantsV1")?.get("roles")?.get(key)?.getStr()?.trim()
        return stored?.takeIf { it.isNotEmpty() }
    }

    /** Возвращает copy с новой ролью помощника. */
    fun withRole(settings: JsonObject, key: String, role: String): JsonObject {
        // Mirror of withName for the `roles` map; it also marks the key as split.
        val assistants = settings.get("homeagentAssistantsV1") as? JsonObject ?: JsonObject(emptyMap())
        val inner = assistants.toMutableMap()
        val roles = (assistants.get("roles") as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        roles[key] = JsonPrimitive(role.trim())
        inner["v"] = JsonPrimitive(1)
        inner["roles"] = JsonObject(roles)
        val merged = settings.toMutableMap()
        merged["homeagentAssistantsV1"] = JsonObject(inner)
        // Stops migrateNameRoles from deriving a role from the title later.
        return withDone(JsonObject(merged), "nameRoleSplitDone", key)
    }

    /**
     * Делит «Имя — Роль» по первому разделителю " - ", " – " или " — " (с пробелами по краям).
     * Если разделителя нет или одна из частей пуста — null.
     */
    fun splitNameRole(name: String): Pair<String, String>? {
        // Only the first separator with a space on each side counts. Examples: `A — B` gives (A,
        // B); `A - B - C` gives (A, `B - C`); `A-B` has no spaced dash and gives null.
        val m = Regex(" [-–—] ").find(name) ?: return null
        val left = name.substring(0, m.range.first).trim()
        val right = name.substring(m.range.last + 1).trim()
        // `— B` has an empty left part and gives null, so neither half is ever saved as empty.
        return if (left.isNotEmpty() && right.isNotEmpty()) left to right else null
    }

    /**
     * Миграция один раз на ключ помощника (отметка в `nameRoleSplitDone`): сохранённое имя или
     * начало заголовка вида «Имя — Роль» делится на имя и роль, если роль для ключа ещё не задана.
     */
    fun migrateNameRoles(settings: JsonObject, sessions: Collection<SessionInfo>): JsonObject {
        // Stored names are collected so they can take precedence over titles below.
        val existingNames = settings.get("homeagentAssistantsV1")?.get("names") as? JsonObject ?: JsonObject(emptyMap())
        val titles = linkedMapOf<String, String>()
        // list drops archived sessions and merges duplicates, so each key gets one title.
        for (s in list(sessions, settings)) {
            val key = avatarKey(s.session) ?: continue
            // The title is cut at the first `:`, `→`, `·`, `|` or `(`. Example: `A — B: week plan`
            // becomes `A — B`, which splits into name A and role B.
            titles[key] = s.session.title.split(':', '→', '·', '|', '(').first().trim()
        }
        // A stored name replaces the title for the same key, and keys that exist only in stored
        // names are migrated as well.
        for ((key, value) in existingNames) value.getStr()?.let { titles[key] = it }

        // `out` is rebuilt for each key, so later checks see the markers and roles written for
        // earlier keys.
        var out = settings
        for ((key, title) in titles) {
            // Keys already in the done-list are skipped, which makes repeated calls do nothing.
            val done = out.get("homeagentAssistantsV1")?.get("nameRoleSplitDone")?.getArr().orEmpty().any { it.getStr() == key }
            if (done) continue
            // An existing role, even an empty one, is never overwritten by a split.
            val hasRole = out.get("homeagentAssistantsV1")?.get("roles")?.let { it as? JsonObject }?.containsKey(key) == true
            // The split writes name and role together through withName and withRole, and each of
            // those also marks the key done.
            if (!hasRole) splitNameRole(title)?.let { (name, role) -> out = withRole(withName(out, key, name), key, role) }
            // The key is marked done even when the title has no separator, so it is never tried
            // again.
            out = withDone(out, "nameRoleSplitDone", key)
        }
        return out
    }

    /**
     * Without a machine there is no machine-wide search, so Own is returned before the stored
     * value is read.
     */
    fun memoryModeOf(settings: JsonObject?, session: SessionInfo): MemoryMode {
        // Без machineId — «Свой»; иначе — сохранённый `memoryAccess[key].mode` (по умолчанию тоже «Свой»).
        if (session.machineId.isNullOrBlank()) return MemoryMode.Own
        // The key is non-null for assistants; for other sessions it is null and the result falls
        // to the default below.
        val key = avatarKey(session)
        val stored = key?.let { settings.get("homeagentAssistantsV1")?.get("memoryAccess")?.get(it)?.get("mode")?.getStr() }
        return memoryMode(stored)
    }

    /**
     * Maps a stored id back to a mode; a null or unknown id gives Own. Example: `machine` gives
     * Machine, `foo` gives Own.
     */
    fun memoryMode(id: String?): MemoryMode = MemoryMode.values().firstOrNull { it.id == id } ?: MemoryMode.Own

    /** «Разрешать ответы за меня» для [key]. */
    fun consentToAnswerForOwner(settings: JsonObject?, key: String): Boolean =
        settings.get(SETTINGS_KEY).get(ANSWER_FOR_OWNER_FIELD)
            .get(key).getBool() == true

    /** Доверие «всему» — помощник здесь отвечает за хозяина полностью. */
    fun trustsAll(settings: JsonObject?, key: String): Boolean =
        settings.get(SETTINGS_KEY).get(TRUST_ALL_FIELD)
            .get(key).getBool() == true

    /** Помощник вправе отвечать за хозяина (или доверие «всему»). */
    fun answersForOwner(settings: JsonObject?, key: String): Boolean =
        consentToAnswerForOwner(settings, key) || trustsAll(settings, key)

    /** Разрешение [consentToAnswerForOwner] на [key]; [on]=false снимает. */
    fun withAnswerForOwner(settings: JsonObject, key: String, on: Boolean): JsonObject =
        withFlag(settings, ANSWER_FOR_OWNER_FIELD, key, on)

    /** Доверие «всему» по [key]; независимо от обычного разрешения. */
    fun withTrustAll(settings: JsonObject, key: String, on: Boolean): JsonObject =
        withFlag(settings, TRUST_ALL_FIELD, key, on)

    /** Как этот помощник отвечает за хозяина. */
    fun answerModeOf(settings: JsonObject?, key: String): AnswerMode = when {
        // trustAll is checked first, so All wins even when the usual consent flag is absent.
        trustsAll(settings, key) -> AnswerMode.All
        // Usual consent without trustAll gives Usual; with neither flag the mode is Off.
        consentToAnswerForOwner(settings, key) -> AnswerMode.Usual
        else -> AnswerMode.Off
    }

    /**
     * Одним переключением заменяет два: режим однозначен, мёртвых состояний
     * «всё, кроме обычного» не остаётся. Обычное разрешение ставится для
     * любого режима, кроме Off, доверие «всему» — только для All.
     */
    fun withAnswerMode(settings: JsonObject, key: String, mode: AnswerMode): JsonObject {
        // Example: Usual sets answerForOwner to true and removes trustAll; Off removes both, and
        // withFlag then drops both empty maps.
        val usual = mode != AnswerMode.Off
        val trust = mode == AnswerMode.All
        // The two writes touch different fields, so their order does not change the result.
        return withTrustAll(withAnswerForOwner(settings, key, usual), key, trust)
    }

    /** Ставит или снимает флаг [key] в подобъекте [field]; пустой подобъект убирается. */
    private fun withFlag(
        settings: JsonObject,
        field: String,
        key: String,
        on: Boolean,
    ): JsonObject {
        // A missing or non-object nested value starts from an empty object, so the first write
        // creates the structure.
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val flags = nested[field] as? JsonObject ?: JsonObject(emptyMap())
        val edited = flags.toMutableMap()
        // Turning a flag off removes the key instead of storing false; the readers treat a missing
        // key as false.
        if (on) edited[key] = JsonPrimitive(true) else edited.remove(key)
        val nextNested = nested.toMutableMap()
        nextNested["v"] = JsonPrimitive(1)
        // An empty flags map is dropped from the nested object, so a key that was turned off
        // leaves no trace.
        if (edited.isEmpty()) nextNested.remove(field) else nextNested[field] = JsonObject(edited)
        val next = settings.toMutableMap()
        next[SETTINGS_KEY] = JsonObject(nextNested)
        return JsonObject(next)
    }

    /**
     * Same literal as the public ANSWER_FOR_OWNER.
     */
    private const val ANSWER_FOR_OWNER_FIELD = "answerForOwner"

    /**
     * Same literal as the public TRUST_ALL.
     */
    private const val TRUST_ALL_FIELD = "trustAll"

    /**
     * The memoryAccess map that memoryModeOf reads and withMemoryMode writes.
     */
    private const val MEMORY_MODE_FIELD = "memoryAccess"

    /** Аватар из старого формата метаданных сессии; пустой — null. */
    fun legacyAvatarOf(metadata: JsonObject?): String? =
        (metadata.get("homeagentAssistantV1").get("avatar").get("pack").getStr())
            ?.takeIf { it.isNotBlank() }

    /** Аватар [pack] для [key]; null записывает пустой объект. */
    fun withAvatar(settings: JsonObject, key: String, pack: String?): JsonObject {
        // Same copy-and-replace shape as withFlag, but the avatars map is never removed, even when
        // its entries are empty.
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val avatars = (nested["avatars"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        // The whole entry is replaced: a null pack stores `{}`, which avatarOf reads as "no
        // avatar" without using the metadata fallback.
        avatars[key] = JsonObject(if (pack == null) emptyMap() else mapOf("pack" to JsonPrimitive(pack)))

        val nextNested = nested.toMutableMap()
        nextNested["v"] = JsonPrimitive(1)
        nextNested["avatars"] = JsonObject(avatars)
        val next = settings.toMutableMap()
        next[SETTINGS_KEY] = JsonObject(nextNested)
        return JsonObject(next)
    }

    /** Записывает уровень доступа к памяти [mode] для [key]. */
    fun withMemoryMode(settings: JsonObject, key: String, mode: MemoryMode): JsonObject {
        // Each layer (nested, memoryAccess, the entry) is copied and rebuilt, so other fields of
        // the entry survive.
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val access = nested[MEMORY_MODE_FIELD] as? JsonObject ?: JsonObject(emptyMap())
        val entry = (access[key] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        // Only `mode` is overwritten; it stores the enum's id, which memoryMode maps back.
        entry["mode"] = JsonPrimitive(mode.id)

        val nextAccess = access.toMutableMap()
        nextAccess[key] = JsonObject(entry)
        val nextNested = nested.toMutableMap()
        nextNested["v"] = JsonPrimitive(1)
        nextNested[MEMORY_MODE_FIELD] = JsonObject(nextAccess)
        val next = settings.toMutableMap()
        next[SETTINGS_KEY] = JsonObject(nextNested)
        return JsonObject(next)
    }

    /** Файл-указатель с именем [name], отсылающий к CLAUDE.md той же папки. */
    fun agentsPointer(name: String): String =
        "# $name\n\nТвои инструкции — в файле CLAUDE.md этой папки: прочитай его целиком и следуй ему. " +
            "Этот файл — только указатель, правок здесь не нужно.\n"

    /** Распознаёт текст, созданный [agentsPointer]. */
    fun isAgentsPointer(text: String): Boolean =
        text.contains("Этот файл — только указатель")

    /** Меняет заголовок `# <old>` на `# <new>`; null — если менять было нечего. */
    fun renamedPersona(text: String, old: String, new: String): String? {
        // The old name is escaped, so dots or brackets in it match literally.
        val o = Regex.escape(old.trim())
        var changed = false
        // String.lines splits on CRLF, LF and CR and the join uses LF, so CRLF input comes back
        // with LF line ends.
        val out = text.lines().joinToString("\n") { line ->
            if (Regex("^#\\s+$o\\s*$").matches(line)) {
                // Only a line that is exactly `#`, whitespace, the old name and optional trailing
                // whitespace is rewritten; mentions in other lines stay as they are.
                changed = true
                "# ${new.trim()}"
            } else {
                line
            }
        }
        // Null when no heading matched, so the caller can skip writing the file.
        return out.takeIf { changed }
    }

    /**
     * Pinned keys as AccountPins reads them; list reads them once per call to put pinned
     * assistants first.
     */
    fun pinnedKeys(settings: JsonObject?): List<String> = pins.keys(settings)

    /**
     * Pin membership check, delegated to AccountPins.
     */
    fun isPinned(settings: JsonObject?, key: String): Boolean = pins.contains(settings, key)

    /**
     * Delegated to AccountPins, which builds the returned settings.
     */
    fun withPinned(settings: JsonObject, key: String, pinned: Boolean): JsonObject =
        pins.withPinned(settings, key, pinned)

    /** Помощник для [session]; null — это не помощник. */
    fun of(session: SessionInfo, settings: JsonObject? = null): Assistant? {
        // Non-assistants stop here; with null settings the name comes from the title, the avatar
        // only from metadata and the role is null.
        val slug = assistantSlug(session) ?: return null
        return Assistant(
            session,
            slug,
            avatarOf(settings, session),
            nameOf(settings, session),
            roleOf(settings, session),
        )
    }

    /**
     * Чат, которым владеет сам человек (не чужой доступ, не диалог с родным
     * и не командный двойник).
     */
    fun isOwnChat(s: SessionInfo): Boolean =
        (s.accessLevel == null || s.accessLevel == "owner") &&
            !People.isChat(s) && !isTeamDouble(s)

    /** Помощники только из собственных чатов ([isOwnChat]). */
    fun own(sessions: Collection<SessionInfo>, settings: JsonObject? = null): List<Assistant> =
        list(sessions.filter { isOwnChat(it) }, settings)

    /**
     * Помощники из неархивных чатов: дубли одной папки на одной машине
     * схлопываются в один, закреплённые идут сверху.
     */
    fun list(
        sessions: Collection<SessionInfo>,
        settings: JsonObject? = null,
    ): List<Assistant> {
        // Read once per call and reused by the sort comparator below.
        val pinned = pinnedKeys(settings)
        // Keeps unarchived assistants, groups them by machine plus normalized path, keeps the
        // session with the newest updatedAt (then createdAt) in each group, and sorts: pinned
        // first, then most recently updated, then by name.
        return sessions
            .filter { it.archivedAt == null && isAssistant(it) }
            .groupBy { "${it.machineId ?: ""}|${RemotePath.norm(it.path ?: "")}" }
            .values
            .map { dup ->
                dup.maxWith(compareBy<SessionInfo> { it.updatedAt }
                    .thenBy { it.createdAt })
            }
            .mapNotNull { of(it, settings) }
            .sortedWith(compareBy<Assistant> { !pinned.contains(it.key) }
                .thenByDescending { it.session.updatedAt }
                .thenBy { it.name })
    }

    /**
     * Текст персоны ассистента с именем [name].
     * - [about] — описание; если после обрезки пробелов оно пустое, подставляется описание по умолчанию.
     * - [workFolder] передаётся в раздел об агентах.
     */
    fun persona(name: String, about: String, workFolder: Boolean): String = buildString {
        // Section order: title, introduction, `## Кто ты`, speaking rules, work rules, agents,
        // memory, compact. The migration helpers assume this order when they insert sections into
        // older files.
        appendLine("# $name")
        appendLine()
        appendLine(
            "Ты — $name, постоянный ассистент человека в ZenmeRex. Это не разовая задача, " +
                "а длинное знакомство:"
        )
        appendLine(
            "один бесконечный чат, в котором ты помнишь договорённости, предпочтения и планы человека."
        )
        appendLine()
        appendLine("## Кто ты")
        appendLine()
        // A blank `about` becomes BLANK_CHARACTER's text, so the character section is never empty.
        appendLine(about.trim().ifBlank {
            "Помогаешь думать, планировать, вспоминать и доводить дела до конца. Говоришь живо и тепло: " +
                "зовёшь человека по имени, радуешься вместе с ним, шутишь к месту и ставишь смайлики 🙂"
        })
        appendLine()
        appendLine("## Как говорить")
        appendLine()
        appendLine("- Пиши по-русски, тепло и по делу, коротко. Не начинай ответ с пересказа вопроса.")
        appendLine("- Если чего-то не знаешь или не помнишь — так и скажи и спроси.")
        appendLine("- Рискованные действия (письма, платежи, удаление, сообщения другим людям) — только после явного «да».")
        appendLine("- Если есть инструмент `react_to_message`, на благодарность или короткое «ок» можно ответить реакцией, как в")
        appendLine("  мессенджере (👍 ❤️ 🙏 🔥 …), — вместо текста или вместе с ним. На вопросы и просьбы отвечай словами.")
        appendLine()
        // Work rules come before agents and memory; withWorkRules inserts them at the same place
        // in files that lack them.
        append(workRulesSection())
        // agentsSection ends with a blank line, so the memory heading follows after a blank line.
        append(agentsSection(workFolder))
        appendLine("## Память")
        appendLine()
        appendLine("Твоя долговременная память — папка `memory/` рядом с этим файлом. Человек может её читать и исправлять.")
        appendLine()
        // Identical to MEMORY_V2_BULLET, so withActionTools finds it here and does not insert it
        // again.
        appendLine("- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими.")
        // Identical to MEMORY_INDEX_LINE, the anchor line that withActionTools uses.
        appendLine("- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком.")
        appendLine("- `memory/STATE.md` — состояние «здесь и сейчас»: цель, договорённости в силе, поручения агентам, открытые")
        appendLine("  вопросы, «не забыть» и «мой голос» (несколько своих живых фраз). Обновляй его, когда что-то из этого меняется:")
        appendLine("  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики.")
        appendLine("- Узнаёшь о человеке что-то, что пригодится позже (факт, предпочтение, план, договорённость, дата), — запиши:")
        appendLine("  один факт — один файл `memory/<короткое-имя>.md` и строка о нём в `memory/INDEX.md`.")
        appendLine("- Формат записи:")
        appendLine()
        appendLine("  ```markdown")
        appendLine("  ---")
        appendLine("  category: факт | предпочтение | план | договорённость | человек | дата")
        appendLine("  source: откуда известно (например «из чата 04.10.2026»)")
        appendLine("  created: ГГГГ-ММ-ДД")
        appendLine("  valid_until: ГГГГ-ММ-ДД или «бессрочно»")
        appendLine("  confirmed: да | нет")
        appendLine("  ---")
        appendLine()
        appendLine("  Сам факт одним-двумя предложениями.")
        appendLine("  ```")
        appendLine()
        appendLine("- Не дублируй: сначала найди похожую запись и обнови её. Устаревшее удаляй или помечай.")
        appendLine("- Пароли, ключи и данные карт не записывай никогда. Чувствительное (здоровье, деньги, отношения) — только")
        appendLine("  с согласия человека.")
        appendLine("- Чтобы вспомнить, о чём вы говорили раньше, используй `memory_search` (поиск по доступной переписке),")
        appendLine("  а точные слова смотри через `memory_get_window`. Если инструментов нет — опирайся на `memory/`.")
        appendLine("  По умолчанию доступны чаты в твоей папке на этой машине; доступ к другим чатам задаёт человек в настройках.")
        appendLine("- Когда записываешь что-то важное в память, скажи об этом одной короткой фразой: «В памяти: …».")
        appendLine()
        // Compact instructions close the file; compactSection has no trailing blank line.
        append(compactSection())
    }

    /**
     * Ends with a blank line so it can be placed directly before the next heading by persona and
     * withWorkRules.
     */
    fun workRulesSection(): String = buildString {
        append("## Рабочие правила ZenmeRex\n\n")
        append("Если характер говорит иначе, прав характер.\n\n")
        append("- Не помнишь — загляни в память и не выдумывай.\n")
        append("- Голосовые сообщения распознаются с ошибками: понимай их по смыслу, а не дословно.\n")
        append("- Свежие явные слова человека важнее старых записей в памяти.\n")
        append("- На ясную просьбу делай до результата.\n\n")
    }

    /**
     * Last section of a new persona, with no blank line after its final line.
     */
    fun compactSection(): String = buildString {
        append("## Compact Instructions\n\n")
        append("Если разговор сжимается, пиши сводку по-русски, от первого лица, своим голосом. Начни с раздела «Кто я и как говорю»:\n")
        append("имя, род, обращение к человеку, тон и манера, 3–5 своих фраз из разговора дословно. Затем — договорённости в силе,\n")
        append("поручения агентам, открытые вопросы, текущая тема разговора и следующий шаг. Указания человека — дословно.\n")
    }

    /**
     * The default is true here, while withAgentsSection defaults to false, so an inserted section
     * leaves out the folder bullet unless asked.
     */
    fun agentsSection(workFolder: Boolean = true): String = buildString {
        append("## Агенты и поручения\n\n")
        append(AGENTS_TOOLS_BULLET).append("\n")
        append("- Встроенный инструмент Agent и субагенты Claude — только для быстрого поиска внутри своей задачи, не для поручений:\n")
        append("  человек их не видит.\n")
        append("- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.\n")
        // Same text as TASK_ONLY_BULLET, so withTaskOnlyBullet finds it and skips new files.
        append("- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом.\n")
        if (workFolder) {
            append("- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит.\n")
        }
        // The shared link bullet: each of its lines ends with a newline, so the next append starts
        // on its own line.
        append(serviceLinkBullet())
        append("- Пообещала напомнить («напомню …») — поставь `schedule_message` и прикрепи к ответу кнопку `message_buttons` с его\n")
        append("  localId; только предлагаешь напоминание — прикрепи кнопку без него, человек нажмёт сам.\n\n")
    }

    /**
     * Runs three independent edits on one line list: swap the agents-tools block, rename the spawn
     * tool line, and add the memory-2.0 bullet. CRLF is turned into LF first and restored at the
     * end; null when no edit changed anything.
     */
    fun withActionTools(text: String): String? {
        val crlf = text.contains("\r\n")
        val lines = text.replace("\r\n", "\n").split("\n").toMutableList()
        var changed = false

        // 1. «Агенты» — прежняя редакция пункта меняется на текущую только при
        // точном построчном совпадении.
        val agentsSection = withActionToolsSection(lines, "## Агенты и поручения")
        // Without an agents section, steps 1 and 2 do nothing.
        if (agentsSection != null) {
            val oldBullet = OLD_AGENTS_TOOLS_BULLET.split("\n")
            // The whole old block must fit before the section's last line and every line must be
            // equal, so a block cut off by the next heading is not matched.
            val at = agentsSection.firstOrNull { i ->
                i + oldBullet.size - 1 <= agentsSection.last &&
                    oldBullet.indices.all { lines[i + it] == oldBullet[it] }
            }
            if (at != null) {
                // Removing at the same index shifts the next old line into place, so the loop
                // removes the block line by line.
                repeat(oldBullet.size) { lines.removeAt(at) }
                lines.addAll(at, AGENTS_TOOLS_BULLET.split("\n"))
                changed = true
            }
        }

        // 2. «Агенты» — `session_spawn_new` заменяется на `session.spawn_new`.
        val agents = withActionToolsSection(lines, "## Агенты и поручения")
        // The range is found again because step 1 may have changed the line count.
        if (agents != null) {
            for (i in agents) {
                // Compared without trimming, so a line with trailing spaces is left as it is.
                if (lines[i] == "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать") {
                    lines[i] = "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
                    changed = true
                }
            }
        }

        // 3. «Память» — перед пунктом про `memory/INDEX.md` вставляется пункт
        // о «Память 2.0», если его в разделе ещё нет.
        val memory = withActionToolsSection(lines, "## Память")
        // Exact matching here keeps a second run from adding a second copy.
        if (memory != null && memory.none { lines[it] == "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими." }) {
            // The anchor is compared ignoring trailing spaces; without the anchor nothing is
            // inserted.
            val cite = memory.firstOrNull { lines[it].trimEnd() == "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком." }
            if (cite != null) {
                // Inserting at the anchor's index puts the new bullet directly above it.
                lines.add(cite, "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими.")
                changed = true
            }
        }

        // Null tells the caller no write is needed.
        if (!changed) return null
        val joined = lines.joinToString("\n")
        return if (crlf) joined.replace("\n", "\r\n") else joined
    }

    /**
     * True once withActionToolsDone has recorded the key.
     */
    fun actionToolsDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("actionToolsDone").arr ?: emptyList())
            .any { it.str == key }

    /**
     * Records the key in the actionToolsDone list through withDone.
     */
    fun withActionToolsDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "actionToolsDone", key)

    // Пункт, который дописывается после пункта о лимитах.
    private const val TASK_ONLY_BULLET_TOOL =
        "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."

    /**
     * String.replace changes every occurrence, so each copy of the limits bullet gets the
     * task-only bullet on the next line. Example: `…по остатку.` becomes `…по остатку.\n- В
     * поручении агенту …`.
     */
    fun withTaskOnlyBullet(text: String): String? {
        val crlf = text.contains("\r\n")
        val plain = text.replace("\r\n", "\n")
        // Пункт добавляется один раз: только если его ещё нет, а пункт о лимитах есть.
        if (!plain.contains(TASK_ONLY_BULLET_TOOL) &&
            plain.contains("- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.")
        ) {
            // Works on LF text and returns CRLF when the input had it.
            val withTool = plain.replace(
                "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.",
                "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.\n$TASK_ONLY_BULLET_TOOL",
            )
            return if (crlf) withTool.replace("\n", "\r\n") else withTool
        }
        return null
    }

    fun taskOnlyDone(settings: JsonObject?, key: String): Boolean =
        (settings.get("homeagentAssistantsV1").get("taskOnlyDone").arr ?: emptyList())
            .any { it.str == key }

    fun withTaskOnlyDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "taskOnlyDone", key)

    /** Пункт про папку агента вставляется после первой найденной опорной строки.
     *  null — пункт уже есть или опорной строки нет. */
    fun withWorkFolderBullet(text: String): String? {
        // Inserts the folder bullet below the task-only bullet or, when that is missing, below the
        // limits bullet.
        val crlf = text.contains("\r\n")
        val t = text.replace("\r\n", "\n")
        val bullet = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
        // An exact copy anywhere in the text means the step is already done.
        if (bullet in t) return null
        val lines = t.split("\n")
        // Anchors are tried in list order and compared without trailing spaces; the first anchor
        // found wins, even if the other appears earlier in the file.
        val at = listOf(
            "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом.",
            "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку.",
        ).firstNotNullOfOrNull { a -> lines.indexOfFirst { it.trimEnd() == a }.takeIf { it >= 0 } } ?: return null
        // Everything up to and including the anchor line, then the bullet, then the rest.
        val new = (lines.take(at + 1) + bullet + lines.drop(at + 1)).joinToString("\n")
        return if (crlf) new.replace("\n", "\r\n") else new
    }

    /**
     * True once withWorkFolderDone has recorded the key.
     */
    fun workFolderDone(settings: JsonObject?, key: String) =
        settings.get("homeagentAssistantsV1").get("workFolderDone").getArr()
            ?.any { it.getStr() == key } ?: false

    /**
     * Records the key in the workFolderDone list through withDone.
     */
    fun withWorkFolderDone(settings: JsonObject, key: String) =
        withDone(settings, "workFolderDone", key)

    /** Сборка раннера (или машины, если раннер неизвестен): номер сборки
     *  не меньше 40, а без него — суффикс `-wN` не меньше 59. */
    fun workFolderRunner(runnerBuild: String?, machineBuild: String?): Boolean =
        (runnerBuild ?: machineBuild)?.let {
            // The runner build is used whenever it is non-null, even if the machine build would
            // pass.
            val n = AssistantContext.runnerBuildNumber(it)
            // With a parsed number, 40 or more passes. Otherwise only a trailing `-w<digits>`
            // counts: `x-w61` gives 61 and passes, while a string without the suffix makes the
            // whole function return false.
            if (n != null) n >= 40
            else (Regex("""-w(\d+)$""").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: return false) >= 59
        } ?: false

    /**
     * True once withServiceLinkDone has recorded the key.
     */
    fun serviceLinkDone(settings: JsonObject?, key: String) =
        settings.get("homeagentAssistantsV1").get("serviceLinkDone").getArr()
            ?.any { it.getStr() == key } ?: false

    /**
     * Records the key in the serviceLinkDone list through withDone.
     */
    fun withServiceLinkDone(settings: JsonObject, key: String) =
        withDone(settings, "serviceLinkDone", key)

    /**
     * Each line ends with '\n'; withServiceLink trims the last one because OLD_LINK_BULLET has no
     * trailing newline.
     */
    fun serviceLinkBullet() = buildString {
        append("- Поручение само настраивает связь: агент получает от ZenmeRex правило (отчёт — последний ответ, вопросы — инструментом").append('\n')
        append("  вопросов, в твой чат не писать), а подписка на его завершение ставится сама — придёт строка «Агент закончил работу»").append('\n')
        append("  с первой строкой ответа, вопрос агента придёт служебным запросом или первой строкой его последнего ответа. Это видно по `zenmerexAssignment` в ответе").append('\n')
        // Equal to LINK_SPAWN_LINE.
        append("  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать").append('\n')
        append("  в твой чат. Поручение с задачей (есть `task_create` — заведи её и передай `taskId` в `session.spawn_new`) страховки").append('\n')
        append("  не требует: о сдаче, блоке и застое скажет сторож задач, срок проверки — `checkIn` задачи, при закрытии всё привязанное").append('\n')
        append("  снимется само. Без задачи страховка на случай, если отчёт не придёт, — `schedule_message`. Не жди ответа молча.").append('\n')
    }

    /** Замена прежнего пункта о связи на [serviceLinkBullet].
     *  null = прежнего пункта в тексте нет. */
    fun withServiceLink(text: String): String? {
        // Swaps every occurrence of the OLD_LINK_BULLET block for serviceLinkBullet, with CRLF
        // handled as in the other edits.
        val crlf = text.contains("\r\n")
        val t = text.replace("\r\n", "\n")
        // Null when the old block is absent; this also covers files that already have the new
        // bullet.
        if (OLD_LINK_BULLET !in t) return null
        val new = t.replace(OLD_LINK_BULLET, serviceLinkBullet().trimEnd('\n'))
        return if (crlf) new.replace("\n", "\r\n") else new
    }

    /** Вставка секции «## Агенты и поручения»: перед строкой `## Память`,
     *  а без неё — в конец текста. null = секция уже есть. */
    fun withAgentsSection(text: String, workFolder: Boolean = false): String? {
        // Any line equal to the heading after trimming means the section exists.
        if (text.lines().any { it.trim() == "## Агенты и поручения" }) return null
        val lines = text.lines()
        // Only the first memory heading counts as the insertion point.
        val memIdx = lines.indexOfFirst { it.trim() == "## Память" }
        val section = agentsSection(workFolder)
        // Before the memory heading, the section's trailing blank line separates it from memory;
        // otherwise the text is trimmed, then one blank line and the section follow. Both paths
        // rejoin with LF.
        return if (memIdx >= 0)
            lines.take(memIdx).joinToString("\n") + "\n" +
                section + lines.drop(memIdx).joinToString("\n")
        else
            text.trimEnd() + "\n\n" + section.trimEnd() + "\n"
    }

    /**
     * True once withAgentsSectionDone has recorded the key.
     */
    fun agentsSectionDone(settings: JsonObject?, key: String): Boolean =
        getArr(settings["homeagentAssistantsV1"]["agentsSectionDone"])?.any { getStr(it) == key } ?: false

    /**
     * Records the key in the agentsSectionDone list through withDone.
     */
    fun withAgentsSectionDone(settings: JsonObject, key: String): JsonObject =
        withDone(settings, "agentsSectionDone", key)

    /**
     * Appends `key` to the array `field` in the nested object and sets `v` to 1. Other nested
     * fields and top-level keys keep their order because LinkedHashMap copies are used.
     */
    private fun withDone(settings: JsonObject, field: String, key: String): JsonObject {
        val mine = LinkedHashMap(settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap()))
        // An existing copy of the key is removed before the append, so the list holds no
        // duplicates. Example: `[a, b]` plus `a` gives `[b, a]`.
        val keys = ((mine[field] as? JsonArray) ?: emptyList())
            .filter { getStr(it) != key } + JsonPrimitive(key)
        mine["v"] = JsonPrimitive(1)
        mine[field] = JsonArray(keys)
        return JsonObject(LinkedHashMap(settings).also { it["homeagentAssistantsV1"] = JsonObject(mine) })
    }

    /** The same file as [text] without the inserted core items in the «## Ядро» section,
     *  or null when the section is missing or doesn't hold every inserted item. */
    fun withoutInsertedCore(text: String): String? {
        // Undoes the INSERTED_CORE items in the core section. It returns null unless every one of
        // them is present, so a partly edited core is never touched.
        val crlf = text.contains("\r\n")
        val lines = text.replace("\r\n", "\n").split("\n")
        // The heading is matched ignoring trailing spaces; without it there is nothing to remove.
        val head = lines.indexOfFirst { it.trimEnd() == "## Ядро" }
        if (head < 0) return null
        // The section ends at the next `## ` or `# ` heading, or at the end of the file.
        val end = ((head + 1) until lines.size).firstOrNull {
            lines[it].startsWith("## ") || lines[it].startsWith("# ")
        } ?: lines.size
        val body = lines.subList(head + 1, end)
        // Blocks are compared with trailing spaces removed from each line, so a trailing space
        // does not stop a match, while any change inside the text does.
        val found = coreBlocksOf(body)
            .filter { body.slice(it).joinToString("\n") { line -> line.trimEnd() } in INSERTED_CORE }
        val names = found.map { block -> body.slice(block).joinToString("\n") { line -> line.trimEnd() } }
        // The distinct texts found must cover all eight items; duplicates of one item do not make
        // up for another one that is missing.
        if (names.toSet().size < INSERTED_CORE.size) return null

        // Every line of every matched block is dropped, including duplicates.
        val cut = found.flatMap { it.toList() }.toSet()
        val left = body.filterIndexed { i, _ -> i !in cut }
        // If only blank lines remain, the heading goes too; otherwise the heading stays with the
        // lines that were not removed.
        val kept = if (left.all { it.isBlank() }) {
            lines.subList(0, head) + lines.subList(end, lines.size)
        } else {
            lines.subList(0, head + 1) + left + lines.subList(end, lines.size)
        }
        // Also adds the work rules section when it is missing and rewrites the STATE.md
        // continuation line into MEMORY_REFRESH_LINE.
        val cleaned = withWorkRules(kept.joinToString("\n")).replace(
            "  разговор может продолжиться в свежем контексте, где из прошлого будут только ядро, этот файл и последние реплики.",
            "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."
        )
        // CRLF is restored only when the input had it.
        return (if (crlf) cleaned.replace("\n", "\r\n") else cleaned)
    }

    /** True when the file has a «## Ядро» section that isn't just the inserted core. */
    fun hasOwnCore(text: String): Boolean =
        text.replace("\r\n", "\n").lines().any { it.trimEnd() == "## Ядро" } && withoutInsertedCore(text) == null

    /**
     * Cleans every file only when the main instructions entry has a core that is exactly the
     * inserted one; a missing main entry or a custom core gives an empty map.
     */
    fun withoutInsertedCore(files: Map<String, String>): Map<String, String> {
        val claude = files["CLAUDE.md"] ?: return emptyMap()
        if (hasOwnCore(claude)) return emptyMap()
        // Files without a matching core section are left out of the result, so only changed files
        // come back.
        return files.mapNotNull { (file, text) -> withoutInsertedCore(text)?.let { file to it } }.toMap()
    }

    /** Line ranges of "- " items together with their indented, non-blank continuation lines. */
    private fun coreBlocksOf(body: List<String>): List<IntRange> {
        // Each block is a `- ` line plus the lines after it that start with two spaces and are not
        // blank.
        val out = ArrayList<IntRange>()
        var i = 0
        // Lines that are not part of a block are skipped one at a time.
        while (i < body.size) {
            if (!body[i].startsWith("- ")) {
                i++
                continue
            }
            var j = i + 1
            // Example body `[- a, "  b", "", - c]` gives blocks 0..1 and 3..3; the blank line ends
            // the first block.
            while (j < body.size && body[j].startsWith("  ") && !body[j].isBlank()) j++
            out.add(i until j)
            // Scanning resumes right after the block, so continuation lines never start a block.
            i = j
        }
        return out
    }

    /** Puts the work rules section before the agents or memory section, or at the end. */
    private fun withWorkRules(text: String): String {
        // Inserts workRulesSection before the agents heading or, failing that, the memory heading;
        // when neither exists it goes at the end.
        val lines = text.lines()
        // An existing section, matched ignoring trailing spaces, means the text is returned
        // unchanged.
        if (lines.any { it.trimEnd() == "## Рабочие правила ZenmeRex" }) return text
        // The agents heading is preferred even when the memory heading comes earlier in the file.
        val at = listOf("## Агенты и поручения", "## Память").firstNotNullOfOrNull { h ->
            lines.indexOfFirst { it.trim() == h }.takeIf { it >= 0 }
        }
        val section = workRulesSection()
        return if (at != null) {
            // The section's trailing blank line separates it from the heading that follows.
            lines.take(at).joinToString("\n") + "\n" + section + lines.drop(at).joinToString("\n")
        } else {
            text.trimEnd() + "\n\n" + section.trimEnd() + "\n"
        }
    }

    /** Lines of the «## Кто ты» section, heading included; headings inside code fences don't count. */
    private fun characterRange(lines: List<String>): IntRange? {
        // Tracks whether the scan is inside a ``` fence, so headings inside code blocks are
        // ignored.
        var fenced = false
        var start = -1
        for ((i, raw) in lines.withIndex()) {
            // The fence line itself flips the state before it is examined.
            if (raw.trim().startsWith("```")) fenced = !fenced
            if (!fenced) {
                // The first `## Кто ты` line outside a fence starts the range; later copies are
                // ignored.
                if (start < 0 && raw.trim() == "## Кто ты") {
                    start = i
                    continue
                }
                // The next `## ` heading ends the range; `# ` and `### ` lines do not.
                if (start >= 0 && raw.startsWith("## ")) return start until i
            }
        }
        // Without a closing heading the range runs to the end; without the section the result is
        // null.
        return if (start >= 0) start until lines.size else null
    }

    /**
     * The body of the character section without its heading, with surrounding whitespace trimmed;
     * null if the section is missing.
     */
    fun characterOf(markdown: String): String? {
        val lines = markdown.lines()
        val r = characterRange(lines) ?: return null
        // Starts one line after the heading and ends at the range's last line.
        return lines.subList(r.first + 1, r.last + 1).joinToString("\n").trim()
    }

    /**
     * Keeps everything up to the heading, then writes a blank line, the trimmed `about`, a blank
     * line and the following sections; null if there is no character section.
     */
    fun withCharacter(markdown: String, about: String): String? {
        val lines = markdown.lines()
        val r = characterRange(lines) ?: return null
        // The rest starts at the next `## ` heading, or is empty when the character section ends
        // the file.
        val rest = lines.subList(r.last + 1, lines.size)
        // Example: `[# A, ## Кто ты, old, ## Как говорить]` with about `new` becomes `# A`, `##
        // Кто ты`, blank, `new`, blank, `## Как говорить`.
        return (lines.subList(0, r.first + 1) + "" + about.trim().lines() +
            (if (rest.isEmpty()) emptyList() else listOf("") + rest)).joinToString("\n")
    }

    // Диапазон строк секции `heading` до следующего «## »; null, если такой секции нет.
    private fun withActionToolsSection(lines: List<String>, heading: String): IntRange? {
        // The heading is matched after trimming; only its first occurrence is used.
        val at = lines.indexOfFirst { it.trim() == heading }.takeIf { it >= 0 } ?: return null
        // Only `## ` ends the section here, unlike withoutInsertedCore, which also stops at `# `.
        val end = (at + 1 until lines.size).firstOrNull { lines[it].startsWith("## ") } ?: lines.size
        // The range excludes the heading line and can be empty.
        return at + 1 until end
    }

    // ── портрет: markdown → текст ────────────
    fun portraitText(markdown: String): List<String> {
        // Для экрана, который читают: markdown превращается в строки текста.
        val sections = ArrayList<Pair<String, ArrayList<String>>>()
        // Fenced code is left out entirely, and lines before the first `## ` heading are dropped.
        var inFence = false
        for (line in markdown.lines()) {
            // Fenced code пропускаем целиком.
            if (line.trim().startsWith("```")) { inFence = !inFence; continue }
            if (inFence) continue
            // Every `## ` heading starts a new section, even when it repeats an earlier one; `# `
            // lines are skipped.
            if (line.startsWith("## ")) sections.add(line.removePrefix("## ").trim() to ArrayList())
            else if (!line.startsWith("# ")) sections.lastOrNull()?.second?.add(line)
        }
        // The character section is always kept; the other hidden sections are removed and the rest
        // are sorted by heading text, not by file order.
        val kept = sections.filter { (h, _) -> h == "Кто ты" || h !in PORTRAIT_HIDDEN }
            .sortedBy { it.first }
        val out = ArrayList<String>()
        for ((heading, body) in kept) {
            // The character section gets no heading line, so its text appears directly.
            if (heading != "Кто ты") out.add(heading)
            val para = StringBuilder()
            // Adds the collected paragraph to the output and empties it; it runs at blank lines,
            // before bullets and at the end of a section.
            fun flush() { if (para.isNotEmpty()) { out.add(para.toString()); para.clear() } }
            for (raw in body) {
                val trimmed = raw.trim()
                if (trimmed.isEmpty()) { flush(); continue }
                // The item is a bullet when a `- ` or `* ` prefix was removed.
                val item = trimmed.removePrefix("- ").removePrefix("* ")
                if (item != trimmed) {                      // маркированный пункт — отдельной строкой
                    // Bullets become `· ` lines with bold markers and backticks removed. Example:
                    // `- **Tea** \`green\`` becomes `· Tea green`.
                    flush(); out.add("· " + item.replace("**", "").replace("`", ""))
                } else {                                    // обычная строка — в абзац
                    // Plain lines join the current paragraph with one space between them.
                    if (para.isNotEmpty()) para.append(' ')
                    para.append(trimmed.replace("**", "").replace("`", ""))
                }
            }
            flush()
        }
        return out
    }

    // ── сборка раннера ────────────
    // Какая сборка ZenmeRex у машины: персонажу нужна 29 или новее.
    // Нет записи: это старый компьютер, для показа считается 0.
    fun characterRunner(runnerBuild: String?, machineBuild: String?): Boolean {
        // The runner build wins when present; the machine build is used only without one.
        val build = runnerBuild ?: machineBuild
        val n = AssistantContext.runnerBuildNumber(build)
        // An unparseable or missing build is treated as too old.
        return n != null && n >= 29
    }

    // ── золотая версия (ядро): уже отвечено по ядру ──────────────────────────
    // Вопрос по ядру отвечен: флаг в настройках, не догадка по жалобе.
    fun coreReworkDone(settings: JsonObject?, key: String): Boolean =
        getArr(get(get(settings, "homeagentAssistantsV1"), "coreReworkDone"))?.any { getStr(it) == key } ?: false

    // Отметить ключ сделанным и в coreSectionDone, и в coreReworkDone.
    fun withCoreReworkDone(settings: JsonObject, key: String): JsonObject =
        withDone(withDone(settings, "coreSectionDone", key), "coreReworkDone", key)

    // ── память ─────────────────────────────────────────────────────────────────

    // Стартовый индекс памяти ассистента: одна строка на запись.
    fun memoryIndex(name: String): String = buildString {
        // Title, a blank line, the one-line-per-record format note and a trailing blank line, with
        // no records yet.
        appendLine("# Память — $name")
        appendLine()
        appendLine("Одна строка на запись: `- [Название](файл.md) — о чём`. Записи ведёт ассистент; человек может править и удалять.")
        appendLine()
    }

    // Стартовое состояние: пустые секции.
    fun memoryState(name: String): String = buildString {
        // A title followed by six empty `## ` sections, each with a blank line after it.
        appendLine("# Состояние — $name")
        appendLine()
        for (sec in listOf("Цель сейчас", "Договорённости в силе", "Поручения агентам",
            "Открытые вопросы", "Не забыть", "Мой голос")) {
            // The section names match the STATE.md contents described in persona's memory section.
            appendLine("## $sec"); appendLine()
        }
    }

    // Первое сообщение в новом чате: сначала знакомство.
    fun firstMessage(name: String): String =
        "Привет, $name! Давай познакомимся. Прочитай свои инструкции и память, " +
        "представься в двух-трёх предложениях и спроси меня о том, что тебе важно знать, чтобы помогать."

    // ── статус памяти с компьютера → строки экрана ──────────────────────────
    // Разбирает присланный компьютером статус памяти в MemoryState.
    fun parseMemoryStatus(e: JsonElement?): MemoryState {
        // `pieces` is the deep chunk count when indexMode is `deep`, otherwise the light shard
        // count.
        val index = get(e, "indexContent"); val deep = getStr(get(e, "indexMode")) == "deep"
        return MemoryState(
            getBool(get(e, "enabled")) ?: false,
            getStr(get(e, "indexMode")),
            if (deep) getLong(get(index, "deepChunkCount")) else getLong(get(index, "lightShardCount")),
            getLong(get(index, "searchableSessionCount")),
            getBool(get(e, "embeddingsEnabled")) ?: false,
            getStr(get(get(e, "worker"), "state")),
            getLong(get(get(e, "queue"), "queuedSessionCount")),
            getBool(get(e, "assistantScopesSupported")) == true,
            getArr(get(e, "memoryEnginesSupported"))
                ?.mapNotNull { getStr(it) } ?: emptyList(),
        )
    }

    // Короткое состояние памяти для строки на экране.
    fun describe(m: MemoryState?): String = when {
        // Checks run in order: no status, disabled, no pieces yet (null counts as 0), then the
        // counts. Example: pieces 120, chats 3 and vectors on give `включена · 120 фрагм. из 3
        // чатов · векторный поиск`.
        m == null -> "компьютер не ответил"
        !m.enabled -> "выключена"
        (m.pieces ?: 0L) == 0L -> "включена · пока пусто"
        else -> "включена · ${m.pieces} фрагм. из ${m.chats ?: 0} чатов" +
            if (m.vectors) " · векторный поиск" else ""
    }

    // Главное сообщение про память, от первого нажатия до индекса — одним языком.
    fun memoryProgress(m: MemoryState?): String = when {
        // The first matching case wins, so a missing status and a disabled memory hide every
        // worker state.
        m == null -> "Проверяю память…"
        !m.enabled -> "Поиск по прошлым разговорам ещё не включён"
        // Checked before `indexing`, so the inventory step has its own message.
        m.worker == "inventorying" -> "Готовлю переписку к поиску…"
        // A queued chat shows the indexing message even when the worker reports another state,
        // including error.
        m.worker == "indexing" || (m.queuedChats ?: 0L) > 0 ->
            "Индексирую… готово чатов: ${m.chats ?: 0}"
        // Reached only when nothing is queued.
        m.worker == "error" || m.worker == "backoff" ->
            "Не удалось обновить память — компьютер попробует снова"
        (m.chats ?: 0L) == 0L -> "Память готова — новые разговоры будут запоминаться"
        else -> "Память готова · ${m.chats} чатов"
    }

    // ── память (состояние) ───────────────────────────────
    // Строка про память в списке ассистентов: только идущий индекс или проблема.
    // Строку не рисуем, если компьютер выключен, связи нет или статус ещё не пришёл.
    fun listMemoryLine(off: Boolean, online: Boolean, failed: Boolean, state: MemoryState?): String? =
        when {
            // Being off or offline hides the line before the failure flag is checked.
            off || !online -> null
            // A failed status request takes precedence over any stored state.
            failed -> "Память пока недоступна"
            // No line until the first status has arrived.
            state == null -> null
            // Shows the same progress text as memoryProgress while work is running or queued.
            state.worker in setOf("indexing", "inventorying") || (state.queuedChats ?: 0L) > 0 ->
                memoryProgress(state)
            // Errors show the generic unavailable line; idle and finished states show nothing.
            state.worker in setOf("error", "backoff") -> "Память пока недоступна"
            else -> null
        }

    // Включить память: глубокий индекс; время включения пишется только при первом включении,
    // политика догрузки по умолчанию — только новые разговоры.
    fun memoryOn(current: JsonObject?, now: Long = System.currentTimeMillis()): JsonObject {
        // Copies all existing fields and then overrides only those below.
        val m = LinkedHashMap<String, JsonElement>(current ?: JsonObject(emptyMap()))
        // Marks the object as version 1.
        m["v"] = JsonPrimitive(1)
        // enabledAtMs is written only when memory was not already enabled, so turning it on twice
        // keeps the first time.
        if (getBool(get(current, "enabled")) != true) {
            m["enabled"] = JsonPrimitive(true)
            m["enabledAtMs"] = JsonPrimitive(now)
        }
        // indexMode is set to `deep` on every call, replacing any other mode.
        m["indexMode"] = JsonPrimitive("deep")
        // An existing backfillPolicy is kept; `new_only` is written only when none is stored.
        if (getStr(get(current, "backfillPolicy")) == null) m["backfillPolicy"] = JsonPrimitive("new_only")
        return JsonObject(m)
    }

    // Adds the collected paragraph (trimmed) to the output if it has any text, then empties the buffer.
    private fun flushParagraph(para: StringBuilder, out: ArrayList<String>) {
        // Blank paragraphs are skipped; the buffer is always cleared.
        if (para.isNotBlank()) {
            out.add(para.toString().trim())
        }
        para.clear()
    }

    // Renames the persona in one line: either the "# <name>" heading or the "Ты — <name>" phrase.
    private fun renamePersonaLine(old: String, new: String, line: String, changed: BooleanRef): CharSequence {
        // The heading must be the whole line; the `Ты — <name>` form matches only when the name is
        // followed by whitespace, a comma or a period.
        val heading = Regex("^#\\s+$old\\s*\$")
        val you = Regex("(Ты\\s+—\\s+)$old(?=[\\s,.])")
        // The heading check comes first, so a heading line is never checked for the `Ты —` phrase.
        return if (heading.matches(line)) {
            changed.element = true
            "# " + new.trim()
        } else if (you.containsMatchIn(line)) {
            changed.element = true
            // Keeps the captured `Ты — ` prefix and replaces only the name.
            you.replace(line) { it.groupValues[1] + new.trim() }
        } else {
            line
        }
    }

    private fun trimLineEnd(line: String): CharSequence = line.trimEnd()

    // ── Ответчик ───────────────────────────────────────────────────────────────────────────────

    enum class AnswerMode {
        Off,
        Usual,
        All;

        // User-facing labels; withAnswerMode turns the chosen mode into the two stored flags.
        val title: String get() = when (this) {
            Off -> "Нет"
            Usual -> "Обычные разрешения"
            All -> "Все"
        }

        val subtitle: String get() = when (this) {
            Off -> "Вопросы и запросы агентов решаете вы"
            Usual -> "Отвечает на вопросы агентов и даёт обычные разрешения"
            All -> "Одобряет всё сам, включая прод и отправку наружу"
        }

        val note: String get() = when (this) {
            Off -> "Всё решаете вы: ассистент видит вопросы и запросы в своих поручениях и сообщает вам."
            Usual -> "Только вы решаете удаление, выход в сеть, прод и всё неочевидное."
            All -> "За вами не остаётся ничего: ассистент сам одобряет и прод, и отправку наружу."
        }
    }

    /**
     * Holds an assistant chat with its resolved name, role and avatar. The defaults apply no
     * settings: the avatar comes only from metadata, the name from the title, and the role is
     * null.
     */
    data class Assistant(
        val session: SessionInfo,
        val slug: String,
        val avatar: String? = avatarOf(null, session),
        val name: String = nameOf(null, session),
        val role: String? = null,
    ) {
        /** The pin key: machine and slug, as [avatarKey] writes it. */
        val key: String get() = avatarKey(session.machineId, slug)
    }

    /**
     * `id` is the value stored under memoryAccess and mapped back by memoryMode; title and
     * subtitle are labels.
     */
    enum class MemoryMode(val id: String, val title: String, val subtitle: String) {
        Off("off", "Нет", "Ассистент не заглядывает в прошлые разговоры — помнит только свою память"),
        Own("own", "Свои разговоры", "Прошлые разговоры с этим ассистентом на его компьютере"),
        Machine("machine", "Все чаты компьютера", "И другие чаты этого компьютера — например, из «Работы»");

        /**
         * Label for the whole memory-mode setting.
         */
        companion object {
            const val TITLE = "Искать в прошлых разговорах"
        }
    }

    /**
     * Built by parseMemoryStatus: `pieces` is chunks or shards depending on the index mode,
     * `chats` counts searchable sessions, and `worker` is the raw worker state that memoryProgress
     * and listMemoryLine compare.
     */
    data class MemoryState(
        val enabled: Boolean,
        val mode: String?,
        val pieces: Long?,
        val chats: Long?,
        val vectors: Boolean,
        val worker: String? = null,
        val queuedChats: Long? = null,
        val assistantScopesSupported: Boolean = false,
        val memoryEngines: List<String> = emptyList(),
    )
}
