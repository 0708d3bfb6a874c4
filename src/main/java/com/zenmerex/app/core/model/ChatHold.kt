package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * Hold state of an agent (stopped or paused), read from a session's metadata.
 * null = not held.
 */
data class ChatHold(val kind: Kind, val at: Long, val by: String, val until: Long?, val reason: String?) {
    enum class Kind { Stop, Pause }

    /** Russian status line; `until` is rendered as a local HH:mm clock. */
    fun words(zone: ZoneId = ZoneId.systemDefault()): String = when (kind) {
        // Any `by` other than owner, cli or deploy reads as the assistant.
        Kind.Stop -> "Остановлен " + when (by) {
            OWNER -> "вами"
            "cli" -> "командой"
            "deploy" -> "обновлением"
            else -> "ассистентом"
        }
        // A pause without `until` shows no time. Seconds are dropped, so 14:37:59 shows as 14:37.
        Kind.Pause -> until?.let { u ->
            "На паузе до " + Instant.ofEpochMilli(u).atZone(zone).toLocalTime()
                .withSecond(0).withNano(0)
        } ?: "На паузе"
    }

    companion object {
        const val META = "homeagentHoldV1"
        const val OWNER = "owner"
        const val RPC = "zenmerex.agents.hold"

        /** Parses the hold record, or null if absent, malformed or of an unknown version. */
        fun of(metadata: JsonObject?): ChatHold? {
            val o = get(metadata, META)?.obj ?: return null
            // Only version 1 is read; a missing or different "v" makes the whole record null.
            if (o["v"].long != 1L) return null
            val kind = when (o["kind"].str) {
                "stop" -> Kind.Stop
                "pause" -> Kind.Pause
                else -> return null
            }
            // `at` and `by` are required; a blank reason becomes null.
            return ChatHold(kind, o["at"].long ?: return null, o["by"].str ?: return null,
                o["until"].long, o["reason"].str?.takeIf { it.isNotBlank() })
        }
    }
}
