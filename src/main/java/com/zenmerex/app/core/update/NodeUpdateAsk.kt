/*
 * Sends an update command from the phone to one computer through a shared key-value entry and
 * waits for that computer's answer in the same entry. A request is serialized by toValue as
 * versioned JSON, Base64-encoded, and read back by fromValue. The ask function writes the request
 * with a version check, then polls the key until a record with the same id carries a final phase
 * or the time limit runs out.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.nowMs
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Запрос «Обновить сейчас» к компьютеру через общий KV-ключ ([NodeUpdateState.askKey]):
 * телефон записывает запрос, а ответ с тем же id приходит в том же ключе полем `phase`.
 */
data class NodeUpdateAsk(
    val id: String,
    val at: Long,
    val by: String? = null,
    val force: Boolean = false,
    val phase: String? = null,
    val message: String? = null,
    val retry: Boolean = false,
    val back: Boolean = false,
) {
    /**
     * Fields that are null or false are left out, and the parser reads a missing flag as false, so
     * the round trip still gives back equal values.
     */
    fun toValue(): String {
        val o = buildJsonObject {
            put("v", 1); put("id", id); put("at", at); if (by != null) put("by", by)
            put("force", force); if (retry) put("retry", true); if (back) put("back", true)
            if (phase != null) put("phase", phase); if (message != null) put("message", message)
        }
        return B64.enc(o.toString().encodeToByteArray())
    }

    companion object {
        const val STALE_MS = 10 * 60_000L

        /** Сколько миллисекунд по умолчанию ждётся ответ от компьютера. */
        const val TAKE_MS = 60_000L

        /**
         * Returns null for a value that is not Base64, not a JSON object, not format version 1,
         * lacks a non-blank id or a numeric at, or throws while parsing. A flag counts as true
         * only when its content is exactly "true".
         */
        fun fromValue(value: String): NodeUpdateAsk? = runCatching {
            val o = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as? JsonObject ?: return null
            if ((o["v"] as? JsonPrimitive)?.longOrNull != 1L) return null
            val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return null; if (id.isBlank()) return null
            NodeUpdateAsk(id, (o["at"] as? JsonPrimitive)?.longOrNull ?: return null,
                (o["by"] as? JsonPrimitive)?.contentOrNull, (o["force"] as? JsonPrimitive)?.contentOrNull == "true",
                (o["phase"] as? JsonPrimitive)?.contentOrNull, (o["message"] as? JsonPrimitive)?.contentOrNull,
                (o["retry"] as? JsonPrimitive)?.contentOrNull == "true", (o["back"] as? JsonPrimitive)?.contentOrNull == "true")
        }.getOrNull()

        /**
         * Шлёт запрос (до трёх попыток записи) и ждёт ответа (`phase: accepted`/`failed`) до [takeMs],
         * опрашивая ключ раз в [pollMs]. Возвращает null при принятии, иначе текст ошибки.
         * [kvGet]/[kvSet] читают и записывают ключ с версией, [now] даёт текущее время.
         */
        suspend fun ask(
            machineId: String,
            by: String,
            force: Boolean,
            kvGet: suspend (String) -> Pair<String, Long>?,
            kvSet: suspend (String, String, Long) -> Long?,
            now: () -> Long = ::nowMs,
            pollMs: Long = 2_000,
            takeMs: Long = TAKE_MS,
            retry: Boolean = false,
            back: Boolean = false,
        ): String? {
            val key = NodeUpdateState.askKey(machineId)
            val req = NodeUpdateAsk(UUID.randomUUID().toString(), now(), by, force, retry = retry, back = back)
            // Makes up to three write attempts, and any stops at the first success. Each attempt
            // reads the current version, using -1 when the key is absent, then writes with that
            // version. A null result from kvSet counts as a failed attempt.
            val stored = (0 until 3).any { val version = kvGet(key)?.second ?: -1L; kvSet(key, req.toValue(), version) != null }
            if (!stored) return "Не удалось передать команду компьютеру"
            val sentAt = now()
            // The wait starts after the write. With the defaults of 60000 and 2000 ms, that allows
            // about 30 polls.
            while (now() - sentAt < takeMs) {
                delay(pollMs)
                // A failed read or a value that cannot be decoded skips this poll instead of
                // ending the wait.
                val ack = runCatching { kvGet(key) }.getOrNull()?.first?.let { fromValue(it) } ?: continue
                // A different id means the key holds some other request. Phases other than
                // accepted and failed, including none, keep the loop waiting.
                if (ack.id != req.id) continue
                when (ack.phase) {
                    "accepted" -> return null
                    "failed" -> return ack.message ?: if (back) "ZenmeRex не смог вернуться на прежнюю версию" else "ZenmeRex не смог обновиться"
                    else -> Unit
                }
            }
            // Reached only when takeMs runs out without a final phase for this id.
            return "Компьютер не принял команду за минуту: компьютер выключен или спит, либо ZenmeRex на нём ещё не обновился до версии с удалённым «Обновить сейчас»"
        }
    }
}
