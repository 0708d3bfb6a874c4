package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.settings.AccountPins
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Regex

/**
 * Помощники — чаты, которыми владеет сам человек (не чужие доступы и не
 * диалоги с родными).
 */
object Assistants {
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
        // Checked before the usual consent, so a trust-all flag yields All even when the usual
        // flag is absent.
        trustsAll(settings, key) -> AnswerMode.All
        consentToAnswerForOwner(settings, key) -> AnswerMode.Usual
        else -> AnswerMode.Off
    }

    /**
     * Одним переключением заменяет два: режим однозначен, мёртвых состояний
     * «всё, кроме обычного» не остаётся. Обычное разрешение ставится для
     * любого режима, кроме Off, доверие «всему» — только для All.
     */
    fun withAnswerMode(settings: JsonObject, key: String, mode: AnswerMode): JsonObject {
        // Both flags are always rewritten. All sets both, Usual sets answerForOwner and removes
        // trustAll, and Off removes both, so every mode maps to one stored state.
        val usual = mode != AnswerMode.Off
        val trust = mode == AnswerMode.All
        return withTrustAll(withAnswerForOwner(settings, key, usual), key, trust)
    }

    /** Ставит или снимает флаг [key] в подобъекте [field]; пустой подобъект убирается. */
    private fun withFlag(
        settings: JsonObject,
        field: String,
        key: String,
        on: Boolean,
    ): JsonObject {
        // A missing or non-object value is treated as empty, so the write replaces it with a fresh
        // object.
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val flags = nested[field] as? JsonObject ?: JsonObject(emptyMap())
        val edited = flags.toMutableMap()
        // Turning a flag off removes the key instead of storing false. Readers compare getBool()
        // with true, so an absent key reads as off.
        if (on) edited[key] = JsonPrimitive(true) else edited.remove(key)
        val nextNested = nested.toMutableMap()
        // Every write stamps v = 1 on the nested object.
        nextNested["v"] = JsonPrimitive(1)
        // An emptied flag map is dropped, so clearing the last key leaves no empty object behind.
        if (edited.isEmpty()) nextNested.remove(field) else nextNested[field] = JsonObject(edited)
        val next = settings.toMutableMap()
        next[SETTINGS_KEY] = JsonObject(nextNested)
        return JsonObject(next)
    }

    private const val SETTINGS_KEY = "homeagentAssistantsV1"
    private const val ANSWER_FOR_OWNER_FIELD = "answerForOwner"
    private const val TRUST_ALL_FIELD = "trustAll"
    private const val MEMORY_MODE_FIELD = "memoryAccess"

    /** Аватар из старого формата метаданных сессии; пустой — null. */
    fun legacyAvatarOf(metadata: JsonObject?): String? =
        (metadata.get("homeagentAssistantV1").get("avatar").get("pack").getStr())
            ?.takeIf { it.isNotBlank() }

    /** Аватар [pack] для [key]; null записывает пустой объект. */
    fun withAvatar(settings: JsonObject, key: String, pack: String?): JsonObject {
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val avatars = (nested["avatars"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        // A null pack still leaves an entry for the key, holding an empty object rather than
        // removing it.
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
        val nested = settings[SETTINGS_KEY] as? JsonObject ?: JsonObject(emptyMap())
        val access = nested[MEMORY_MODE_FIELD] as? JsonObject ?: JsonObject(emptyMap())
        // Other fields already stored for this key are kept. Only "mode" is overwritten.
        val entry = (access[key] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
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
        // The name is trimmed and escaped, so regex characters in it match literally.
        val o = Regex.escape(old.trim())
        var changed = false
        // Only a whole line of "#", whitespace, the name and optional trailing whitespace matches,
        // and every such line is renamed. Lines are rejoined with "\n", so "\r\n" endings become
        // "\n".
        val out = text.lines().joinToString("\n") { line ->
            if (Regex("^#\\s+$o\\s*$").matches(line)) {
                changed = true
                "# ${new.trim()}"
            } else {
                line
            }
        }
        // Returns the text even when old and new are equal, as long as a header matched.
        return out.takeIf { changed }
    }

    /** Закреплённые помощники — сверху списка. */
    private val pins = AccountPins(SETTINGS_KEY)

    fun pinnedKeys(settings: JsonObject?): List<String> = pins.keys(settings)

    fun isPinned(settings: JsonObject?, key: String): Boolean = pins.contains(settings, key)

    /**
     * Pins are stored under the same settings key as the other assistant flags.
     */
    fun withPinned(settings: JsonObject, key: String, pinned: Boolean): JsonObject =
        pins.withPinned(settings, key, pinned)

    /** Помощник для [session]; null — это не помощник. */
    fun of(session: SessionInfo, settings: JsonObject? = null): Assistant? {
        // A session with no assistant slug is not an assistant.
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
        // Pins are read once and then reused by the sort below.
        val pinned = pinnedKeys(settings)
        // Duplicates are keyed by machine and normalized path, with a null machine or path counted
        // as empty. The most recently updated session wins, and ties go to the later created one.
        return sessions
            .filter { it.archivedAt == null && isAssistant(it) }
            .groupBy { "${it.machineId ?: ""}|${RemotePath.norm(it.path ?: "")}" }
            .values
            .map { dup ->
                dup.maxWith(compareBy<SessionInfo> { it.updatedAt.epochSeconds }
                    .thenBy { it.createdAt.epochSeconds })
            }
            .mapNotNull { of(it, settings) }
            .sortedWith(compareBy<Assistant> { !pinned.contains(it.key) }
                .thenByDescending { it.session.updatedAt.epochSeconds }
                .thenBy { it.name })
    }

}
