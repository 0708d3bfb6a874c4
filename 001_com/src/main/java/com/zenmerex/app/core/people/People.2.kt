package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.settings.AccountPins
import com.zenmerex.app.platform.codePointList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.text.Regex

/** Логика «окружения» — чаты, контакты, имена. */
class People {
    data class Profile(
        val id: String, val username: String?, val firstName: String?, val lastName: String?,
        val avatarUrl: String? = null,
        /** Все аватарки профиля. */
        val photos: List<Photo> = emptyList(),
    ) {
        /**
         * Non-blank first and last names are joined with a space. With neither, the username is
         * used, and "Вы" is the last fallback. A first name of " " and a last name of "B" give
         * "B".
         */
        val name: String get() = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() }).joinToString(" ")
            .ifBlank { username?.takeIf { it.isNotBlank() } ?: "Вы" }
    }

    /** Профиль из JSON; null, если нет id. */
    fun parseProfile(e: JsonElement?): Profile? {
        // Username blank becomes null, but blank first and last names are kept as given.
        val id = getStr(e["id"]) ?: return null
        return Profile(
            id = id,
            username = getStr(e["username"])?.takeIf { it.isNotBlank() },
            firstName = getStr(e["firstName"]),
            lastName = getStr(e["lastName"]),
            avatarUrl = getStr(e["avatar"]["url"]),
            photos = photosOf(e["avatar"]),
        )
    }

    /** Ник без пробелов по краям и без @, в нижнем регистре. */
    fun normalizeUsername(s: String): String = s.trim().removePrefix("@").lowercase()

    /** null — годится, иначе текст для человека. */
    fun usernameProblem(s: String): String? {
        // Checks run on the normalized form, so " @Bob" is judged as "bob" and must be 3 to 32
        // chars.
        val n = normalizeUsername(s)
        return when {
            n.length < 3 -> "Не короче трёх символов"
            n.length > 32 -> "Не длиннее 32 символов"
            // The pattern is checked last, so a too-short or too-long name always gets the length
            // message.
            !USERNAME.matches(n) -> "Только латинские буквы, цифры, «_» и «-»"
            else -> null
        }
    }

    /** Пробелы сводятся к одному, края обрезаются. */
    fun normalizeName(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** null — годится, иначе текст для человека. */
    fun nameProblem(s: String): String? {
        val n = normalizeName(s)
        return when {
            // Counts code points rather than UTF-16 chars, so a surrogate-pair emoji counts as one
            // of the NAME_MAX.
            n.codePointCount(0, n.length) > NAME_MAX -> "Не длиннее $NAME_MAX знаков"
            // An empty name passes, so the name may be cleared. Only a non-empty name made purely
            // of punctuation or spaces is rejected. OTHER_SYMBOL lets an emoji-only name through.
            n.isNotEmpty() && n.codePointList().none { Character.isLetterOrDigit(it) || Character.getType(it) in MEANINGFUL_TYPES } ->
                "Нужна хотя бы одна буква или цифра"
            else -> null
        }
    }

    /** Текст ошибки сервера при смене имени; null — показать нечего. */
    fun nameError(status: Int, errorCode: String?): String? = when {
        // The error code is checked before the status, so "invalid-name" wins even on a 404.
        errorCode == "invalid-name" ->
            "Имя не подходит: одной строкой, до $NAME_MAX знаков, хотя бы одна буква или цифра"
        status == 404 -> "Сервер пока не умеет менять имя — это появится после его обновления"
        else -> null
    }

    /** Локальное имя контакта главнее, чем профиль с сервера. */
    fun nameOf(peer: Member?, names: Map<String, String>): String? {
        if (peer == null) return null
        // A blank local name falls through to the server profile.
        names[peer.id]?.takeIf { it.isNotBlank() }?.let { return it }
        return peer.name.takeIf { it.isNotBlank() } ?: peer.username.takeIf { it.isNotBlank() }
    }

    /** Имя чата: у группы — её заголовок, у личного — имя собеседника. */
    fun chatName(s: SessionInfo, myId: String?, names: Map<String, String>): String = when {
        // Groups are resolved before the myId check, so they get a title even without our own id.
        isGroup(s) -> groupTitle(s, myId, names)
        myId == null -> PEER_UNKNOWN
        else -> nameOf(peerOf(s, myId), names) ?: s.title
    }

    /**
     * Any one of the three signals is enough. More than two members makes a group even without a
     * kind.
     */
    fun isGroup(metadata: JsonObject?): Boolean =
        getStr(metadata["homeagentPeopleV1"]["kind"]) == "group" ||
            metadata["homeagentPeopleV1"]["team"] != null ||
            members(metadata).size > 2

    fun isGroup(s: SessionInfo): Boolean = isGroup(s.metadata)

    companion object {
        private val USERNAME = Regex("^[a-z0-9_-]+$")

        /** Наибольшая длина имени в знаках. */
        const val NAME_MAX = 64

        /** Категории Unicode, которые наравне с буквой или цифрой делают имя осмысленным: буквенные и прочие числа, прочие символы. */
        private val MEANINGFUL_TYPES = setOf(
            Character.LETTER_NUMBER, Character.OTHER_NUMBER, Character.OTHER_SYMBOL,
        ).map { it.toInt() }.toSet()

        /** Имя собеседника, когда настоящее неизвестно. */
        const val PEER_UNKNOWN = "Собеседник"

        /** Имя удалённого аккаунта. */
        const val GONE_NAME = "Удалённый аккаунт"

        /** События привязки помощника. */
        const val LINK_EVENT = "zenmerex-assistant-link"
        const val CLAIM_EVENT = "zenmerex-assistant-claim"

        /** Ключ метаданных со списком своих помощников. */
        const val MY_ASSISTANTS_KEY = "homeagentMyAssistantsV1"

        /** Роль помощника. */
        const val ROLE_ASSISTANT = "assistant"

        /** Поле с префиксом имени. */
        const val NAME_PREFIX = "namePrefix"

        /** «Избранное» — чат с собой. */
        const val SAVED_KIND = "saved"
        const val SAVED_NAME = "Избранное"
        const val SAVED_KEY = "homeagentSavedChatV1"

        /** Поля правки сообщения. */
        const val EDITED_AT = "editedAt"
        const val EDIT_SIG = "editSig"

        /** Поле пересланного сообщения. */
        const val FORWARDED_FROM = "forwardedFrom"

        /** Служебные хвосты пересылки в конце текста сообщения. */
        private val BRIDGE_RECEIPT =
            Regex("\\n\\n(?:📓 в блокноте(?:: \\d+)?|✓ передано лично|⏳ передаю лично)(?: · (?:✓ передано лично|⏳ передаю лично))?\\s*$")

        /** Событие прочтения. */
        const val READ_EVENT = "zenmerex-people-read"

        /** Ключи списков заблокированных. */
        const val BLOCKED_KEY = "homeagentBlockedV1"
        const val BLOCKED_KEYS_KEY = "homeagentBlockedKeysV1"

        /** Закрепы чатов и удалённые чаты. */
        private val pins = AccountPins("homeagentPeoplePinsV1")
        const val DELETED_KEY = "homeagentDeletedChatsV1"
    }
}
