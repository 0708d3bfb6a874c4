/*
 * Reads held cross-chat messages from a chat's agentState into sorted Hold records, and reads,
 * builds and writes trust lists kept in account settings or in a chat's metadata. Trust lists
 * parsed by trust() feed trusted() and trustFor(), and go back to JSON through trustJson() and
 * withTrust(), which replace the whole trust branch at once. Other helpers give display text for a
 * sender, a hold cause or a note, and answerOf() turns a reply object into Ok or Failed.
 */
package com.zenmerex.app.core.peers

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Удержанные межчатовые сообщения и сохранённое доверие —
 * zenmerexPeerHoldsV1 (в agentState чата) и zenmerexPeerTrustV1.
 */
object PeerHolds {
    const val STATE = "homeagentPeerHoldsV1"
    const val TRUST = "homeagentPeerTrustV1"
    const val DECIDE_RPC = "zenmerex.peerHold.decide"

    data class Hold(
        val key: String,
        val from: String,
        val fromName: String?,
        val senderSessionId: String?,
        val senderClaudeSessionId: String?,
        val senderFolder: String?,
        val own: Boolean,
        val cause: String?,
        val text: String?,
        val title: String?,
        val heldAt: Long,
        val decision: String?,
    )

    /** Запись доверия: или по ключу чата, или по папке ассистента. */
    data class Trust(
        val sessionId: String? = null,
        val folder: String? = null,
        val name: String? = null,
    ) {
        /**
         * Dedup key: a session key wins as "s:<key>". Otherwise the folder is used with trailing
         * slashes and backslashes trimmed, so folder "/a/b/" gives "f:/a/b".
         */
        val id: String get() = sessionId?.let { "s:$it" } ?: "f:${(folder ?: "").trimEnd('/', '\\')}"
    }

    /**
     * A missing or non-array pending list gives an empty list. Entries without a string key are
     * dropped, and a missing own becomes false. A missing heldAt becomes 0, so those entries sort
     * first in the oldest-first result.
     */
    fun pending(agentState: JsonObject?): List<Hold> {
        val list = getArr(get(get(agentState, STATE), "pending")) ?: return emptyList()
        return list.mapNotNull { p ->
            Hold(
                key = getStr(get(p, "key")) ?: return@mapNotNull null,
                from = getStr(get(p, "from")) ?: "",
                fromName = getStr(get(p, "fromName")),
                senderSessionId = getStr(get(p, "senderSessionId")),
                senderClaudeSessionId = getStr(get(p, "senderClaudeSessionId")),
                senderFolder = getStr(get(p, "senderFolder")),
                own = getBool(get(p, "own")) == true,
                cause = getStr(get(p, "cause")),
                text = getStr(get(p, "text")),
                title = getStr(get(p, "title")),
                heldAt = getLong(get(p, "heldAt")) ?: 0L,
                decision = getStr(get(p, "decision")),
            )
        }.sortedBy { it.heldAt }
    }

    /**
     * An entry with neither sessionId nor folder is skipped, and a missing senders array gives an
     * empty list, so the result can be empty even when the key exists.
     */
    fun trust(value: JsonElement?): List<Trust> =
        (getArr(get(value, "senders")) ?: emptyList()).mapNotNull { e ->
            val s = getStr(get(e, "sessionId"))
            val f = getStr(get(e, "folder"))
            if (s == null && f == null) null else Trust(s, f, getStr(get(e, "name")))
        }

    /**
     * distinctBy keeps the first entry per id, so two entries with the same sessionId but
     * different names collapse to the first one. Null fields are left out rather than written as
     * JSON null.
     */
    fun trustJson(entries: List<Trust>) = jsonOf(
        "v" to 1,
        "senders" to JsonArray(
            entries.distinctBy { it.id }.map { t ->
                JsonObject(buildMap {
                    t.sessionId?.let { put("sessionId", JsonPrimitive(it)) }
                    t.folder?.let { put("folder", JsonPrimitive(it)) }
                    t.name?.let { put("name", JsonPrimitive(it)) }
                })
            },
        ),
    )

    /** metadata-патч чата с поправленным списком доверия (вся ветка целиком). */
    fun withTrust(holder: JsonObject, entries: List<Trust>): JsonObject =
        JsonObject(
            holder.toMutableMap().apply {
                // An empty list removes the key entirely instead of writing an empty senders
                // array. All other keys of holder are copied as they are.
                if (entries.isEmpty()) remove(TRUST) else put(TRUST, trustJson(entries))
            },
        )

    /**
     * Only trailing separators are ignored, so "/x/" matches "/x", but inner separators and letter
     * case must still match exactly.
     */
    private fun samePath(a: String, b: String) = a.trimEnd('/', '\\') == b.trimEnd('/', '\\')

    /**
     * Only own holds with a sender session key can be trusted. An entry then matches by equal
     * sessionId or by the same folder path; for example, trust folder "/p/" matches hold folder
     * "/p".
     */
    fun trusted(hold: Hold, entries: List<Trust>): Boolean =
        hold.own && hold.senderSessionId != null && entries.any { t ->
            (t.sessionId != null && t.sessionId == hold.senderSessionId) ||
                (t.folder != null && hold.senderFolder != null && samePath(t.folder, hold.senderFolder))
        }

    /**
     * Запись доверия под выбор: постоянному ассистенту — по папке,
     * обычному чату — по ключу.
     */
    fun trustFor(hold: Hold, sender: SessionInfo?, name: String): Trust? {
        // Uses the same gate as trusted(), so a hold that could never be trusted gets no entry.
        if (!hold.own || hold.senderSessionId == null) return null
        val folder = hold.senderFolder ?: sender?.path
        // Folder trust applies only when the hold carries a sender folder, the folder has an
        // assistant slug and the sender is either unknown or is itself an assistant. Otherwise
        // trust is tied to the single chat key.
        val assistant = hold.senderFolder != null && folder != null && Assistants.slugOf(folder) != null &&
            (sender == null || Assistants.isAssistant(sender))
        return if (assistant) Trust(folder = folder, name = name)
        else Trust(sessionId = hold.senderSessionId, name = name)
    }

    /** Имя отправителя: сначала чат по ключу, потом по claudeSessionId. */
    fun senderName(hold: Hold, sessions: Map<String, SessionInfo>): String {
        // The direct lookup uses the map key. byClaude below scans every session's metadata and is
        // computed even when direct already found a match.
        val direct = hold.senderSessionId?.let { sessions[it] }
        val byClaude = hold.senderClaudeSessionId?.let { cl ->
            sessions.values.firstOrNull { getStr(get(it.metadata, "claudeSessionId")) == cl }
        }
        // A blank title falls through to fromName and then to the fixed fallback text; a blank
        // fromName is not skipped.
        return (direct ?: byClaude)?.title?.takeIf { it.isNotBlank() }
            ?: hold.fromName ?: "другой чат"
    }

    /**
     * A null or unrecognised cause falls to the generic text in else.
     */
    fun causeText(cause: String?): String = when (cause) {
        "bypass-default" -> "чат работает без подтверждений"
        "no-mode-asserted" -> "отправитель не сообщил свой режим разрешений"
        "repo-setting" -> "так требуют настройки репозитория"
        "managed-setting" -> "так требует политика организации"
        "mode-mismatch" -> "у этого чата другой режим разрешений, чем у отправителя"
        "explicit-setting" -> "в настройках Claude Code стоит «придерживать сообщения»"
        "invalid-setting" -> "в настройках Claude Code ошибка"
        else -> "Claude Code придержал его до вашего решения"
    }

    /**
     * Returns the first non-blank line, trimmed, so "\n  hi \nx" gives "hi"; text with only blank
     * lines gives an empty string.
     */
    fun firstLine(text: String): String =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""

    /** Текст zenmerexPeer.text из данных события, если он не пустой. */
    fun noteText(eventData: JsonElement?): String? =
        getStr(get(get(eventData, "zenmerexPeer"), "text"))?.takeIf { it.isNotBlank() }

    /**
     * Reads the trust list from the current value of the client's account settings, not from any
     * chat.
     */
    fun globalTrust(client: HappierClient): List<Trust> =
        trust(get(client.accountSettings.value, TRUST))

    fun chatTrust(session: SessionInfo?): List<Trust> =
        trust(session?.let { get(it.metadata, TRUST) })

    sealed interface Answer {
        data class Ok(val waiting: Boolean) : Answer
        data class Failed(val text: String) : Answer
    }

    /**
     * Order matters: ok is checked before error, so a reply carrying both ok true and an error is
     * Ok. A missing waiting counts as false, and an unrecognised error string is shown to the user
     * as it is.
     */
    fun answerOf(r: JsonElement?): Answer = when {
        r == null -> Answer.Failed("Компьютер не ответил")
        getBool(get(r, "ok")) == true -> Answer.Ok(getBool(get(r, "waiting")) == true)
        getStr(get(r, "error")) == "gone" -> Answer.Failed("Сообщения уже нет: его приняли или отклонили")
        getStr(get(r, "error")) == "no-claude" -> Answer.Failed("Агент сейчас не запущен")
        else -> Answer.Failed(getStr(get(r, "error")) ?: "Не получилось")
    }
}
