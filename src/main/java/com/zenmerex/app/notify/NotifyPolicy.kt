package com.zenmerex.app.notify

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-session notification policy. A global [Mode] decides the default, and a per-chat [Chat]
 * override can silence or force a specific session. Everything lives in one versioned settings
 * bag under [SETTINGS_KEY].
 *
 *  - a [Chat.Mute] override never delivers, a [Chat.Always] override always delivers;
 *  - without an override, [Mode.All] delivers everything, [Mode.None] nothing, and [Mode.Mine]
 *    (the default) delivers chats that aren't spawned; spawned chats only ping for a
 *    [Kind.Request] when [permissionsAlways] is on.
 */
data class NotifyPolicy(
    val mode: Mode = Mode.Mine,
    val permissionsAlways: Boolean = true,
    val chats: Map<String, Chat> = emptyMap(),
) {
    /**
     * The id is what gets stored. An id that matches no entry is read back as Mine. title,
     * subtitle and short are only display text.
     */
    enum class Mode(val id: String, val title: String, val subtitle: String, val short: String) {
        All(
            "all", "Все чаты",
            "Как раньше: каждый чат, в том числе запущенные ассистентами",
            "Все чаты",
        ),
        Mine(
            "mine", "Мои чаты и ассистенты",
            "Чаты, которые начали вы, чаты ассистентов и «Люди». О поручениях сообщает сам ассистент",
            "Мои чаты",
        ),
        None(
            "none", "Ничего",
            "Уведомлений нет; бейджи и «Входящие» остаются",
            "Ничего",
        ),
    }

    /**
     * The ids are stored as values under "chats". An override whose stored value matches no id is
     * dropped when read, so that chat goes back to the mode default.
     */
    enum class Chat(val id: String) { Mute("mute"), Always("always") }

    /** What kind of update this is — decides whether spawned chats may still ping. */
    enum class Kind { Request, Other }

    /** Should a notification for [sessionId] be delivered; [spawned] = it has a live parent. */
    fun allows(sessionId: String, kind: Kind, spawned: Boolean): Boolean = when (chats[sessionId]) {
        Chat.Mute -> false
        Chat.Always -> true
        // With no override, the global mode decides.
        null -> when (mode) {
            Mode.All -> true
            Mode.None -> false
            // In Mine, a chat without a live parent always delivers. A spawned chat delivers only
            // a Request, and only while permissionsAlways is true.
            Mode.Mine ->
                !spawned || (kind == Kind.Request && permissionsAlways)
        }
    }

    /** @return true when the user explicitly silenced [sessionId]. */
    fun muted(sessionId: String): Boolean = chats[sessionId] == Chat.Mute

    /**
     * A watched, spawned chat with no explicit override in [Mode.Mine] is left to the assistant
     * to deliver.
     */
    fun deferredToAssistant(sessionId: String, spawned: Boolean, watched: Boolean): Boolean =
        spawned && watched && mode == Mode.Mine && chats[sessionId] == null

    fun withMode(m: Mode) = copy(mode = m)
    /**
     * Passing null removes the override, so the session falls back to the mode rule instead of
     * keeping a stored state.
     */
    fun withChat(sessionId: String, c: Chat?) =
        copy(chats = if (c == null) chats - sessionId else chats + (sessionId to c))

    /** Serialize into the shared bag; `chats` maps session id → [Chat.id]. */
    fun toJson(): JsonObject = jsonOf(
        "v" to 1,
        "mode" to mode.id,
        "permissionsAlways" to permissionsAlways,
        "chats" to JsonObject(chats.mapValues { (_, c) -> JsonPrimitive(c.id) }),
    )

    companion object {
        const val SETTINGS_KEY = "homeagentNotifyV1"
        // 90 000 ms, which is 90 seconds.
        const val ASSISTANT_GRACE_MS = 90_000L

        fun of(settings: JsonObject?): NotifyPolicy {
            // A missing or non-object bag gives the defaults: Mine, permissionsAlways on, no
            // overrides. "v" is not checked when reading.
            val o = getObj(settings[SETTINGS_KEY]) ?: return NotifyPolicy()
            return NotifyPolicy(
                mode = Mode.entries.find { it.id == getStr(o["mode"]) } ?: Mode.Mine,
                permissionsAlways = getBool(o["permissionsAlways"]) ?: true,
                chats = (getObj(o["chats"]) ?: emptyMap()).mapNotNull { (id, v) ->
                    Chat.entries.find { it.id == getStr(v) }?.let { id to it }
                }.toMap(),
            )
        }

        // This only writes the policy under SETTINGS_KEY in the given settings.
        fun into(settings: JsonObject, policy: NotifyPolicy): JsonObject =
            settings.with(SETTINGS_KEY, policy.toJson())
    }
}
