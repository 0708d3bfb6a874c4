/*
 * Reads a notice stored under the META key of a message's meta JSON and turns it into one line of
 * chat text. parse yields a Notice or null, and line picks the wording by outcome. A non-null peer
 * selects the assistant wording; otherwise the agent wording is used.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.str

/**
 * Разбор служебной «записки» ([META]) о ходе ассистента и строка для неё в чате.
 *
 * Живёт в core, без Android/Compose.
 */
object IdleNotices {
    /** Служебный ключ записки в meta сообщения. */
    const val META = "homeagentIdleNoticeV1"

    /** Разобранная записка. */
    data class Notice(val sessionId: String, val title: String?, val outcome: String,
                      /** Имя ассистента-адресата; без него записка о подписке на агента. */
                      val peer: String? = null)

    /**
     * Returns null when meta is not an object, the META entry is not an object, or sessionId is
     * missing.
     */
    fun parse(meta: kotlinx.serialization.json.JsonElement?): Notice? {
        val n = (meta as? kotlinx.serialization.json.JsonObject)?.get(META)
            as? kotlinx.serialization.json.JsonObject ?: return null
        val sid = n["sessionId"]?.str ?: return null
        /**
         * peer is null only when "peer" is not a JSON object. Otherwise it falls back from name to
         * title to an empty string, so {"peer":{},"title":"X"} gives peer "X".
         */
        val peerObj = n["peer"] as? kotlinx.serialization.json.JsonObject
        val peer = peerObj?.let {
            it["name"]?.str?.takeIf { s -> s.isNotBlank() } ?: n["title"]?.str?.takeIf { s -> s.isNotBlank() } ?: ""
        }
        val title = n["title"]?.str?.takeIf { it.isNotBlank() }
        /**
         * A missing outcome counts as "done".
         */
        val outcome = n["outcome"]?.str ?: "done"
        return Notice(sid, title, outcome, peer)
    }

    /** Строка для чата по записке: кто и чем закончился ход. */
    fun line(n: Notice): String {
        // A non-null peer returns early. A blank peer is replaced by the title, then by a
        // placeholder.
        n.peer?.let { peer ->
            val who = "«" + peer.ifBlank { n.title ?: "без названия" } + "»"
            return when (n.outcome) {
                "done" -> "Ответ ассистента $who"
                "stopped" -> "Ассистент $who остановился, ответа нет"
                "expired" -> "Ассистент $who не ответил за сутки"
                "failed" -> "Ассистент $who: ход с ошибкой"
                "gone" -> "Ответа от $who не будет: чата больше нет"
                "cancelled" -> "Ассистент $who: ход прерван"
                else -> "Ассистент $who: ${n.outcome}"
            }
        }
        // The agent wording has three outcomes the assistant wording lacks: held, freed and
        // unanswered. Unknown outcomes are shown as their raw string.
        val who = "«" + (n.title ?: "без названия") + "»"
        return when (n.outcome) {
            "done" -> "Агент $who закончил работу"
            "stopped" -> "Агент $who остановился, ход не закончен"
            "expired" -> "Подписка на $who истекла: за сутки ход не закончился"
            "failed" -> "Агент $who: ход с ошибкой"
            "gone" -> "Подписка на $who снята: чата больше нет"
            "cancelled" -> "Агент $who: ход прерван"
            "held" -> "Агент $who закончил ход, но ещё занят"
            "freed" -> "Агент $who освободился: фоновая работа закончилась"
            "unanswered" -> "Агент $who закончил и ждёт ответа"
            else -> "Агент $who: ${n.outcome}"
        }
    }
}
