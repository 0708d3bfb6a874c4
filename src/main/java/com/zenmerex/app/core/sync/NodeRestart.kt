/*
 * Models a restart command for one machine, stored as base64-encoded JSON in a key-value slot, and
 * runs the phone side of the exchange. The phone writes a new command with compare-and-set. It
 * then polls the same slot while the computer rewrites it with the same id and a phase, and
 * reports each new phase through a callback. toValue and fromValue are the two halves of the wire
 * format, and ask uses them with caller-supplied get and set functions.
 */
package com.zenmerex.app.core.sync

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
 * Команда «Перезапустить ZenmeRex» через KV-slot `zenmerex.nodeRestart.v1.<machineId>`:
 * телефон пишет команду по CAS, компьютер отвечает в том же slot-е фазой выполнения.
 */
data class NodeRestart(
    val id: String,
    /** мс эпохи */
    val at: Long,
    val by: String? = null,
    /** пуст у свежей команды, пока компьютер её не принял */
    val phase: Phase? = null,
    val phaseAt: Long? = null,
    val message: String? = null,
) {
    /**
     * toValue writes and fromValue matches the wire strings, not the constant names. Renaming a
     * constant keeps the format, but changing a wire string makes values with the old string parse
     * with a null phase.
     */
    enum class Phase(val wire: String) {
        Accepted("accepted"),
        Restarting("restarting"),
        Done("done"),
        Failed("failed"),
    }

    /** Копия с отметкой об ответе компьютера (тот же `id`). */
    fun answered(phase: Phase, at: Long, message: String? = null): NodeRestart =
        copy(phase = phase, phaseAt = at, message = message)

    /** base64(JSON), формат v1. */
    fun toValue(): String =
        B64.enc(
            buildJsonObject {
                // Version marker: fromValue returns null for any value whose v is not 1.
                put("v", 1)
                put("id", id)
                put("at", at)
                // Null fields are left out rather than written as JSON null, and fromValue reads a
                // missing key back as null, so a round trip keeps them.
                if (by != null) put("by", by)
                if (phase != null) put("phase", phase.wire)
                if (phaseAt != null) put("phaseAt", phaseAt)
                if (message != null) put("message", message)
            }.toString().encodeToByteArray(),
        )

    companion object {
        // Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
        const val STALE_MS = 10L * 60 * 1000

        /** Сколько ждать, пока компьютер примет команду. */
        const val TAKE_MS = 60L * 1000

        /** Сколько телефон ждёт ответа компьютера. */
        const val WAIT_MS = 5L * 60 * 1000

        const val POLL_MS = 15_000L

        // There is one slot per machine, so a later write for the same machineId replaces the
        // earlier command instead of queueing behind it.
        fun key(machineId: String): String = "zenmerex.nodeRestart.v1.$machineId"

        fun fromValue(value: String): NodeRestart? =
            try {
                // A JSON value that is not an object makes this cast throw, and the catch below
                // turns that into null.
                val o = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject
                if (o["v"]?.longField() != 1L) null
                else {
                    val id = o["id"]?.str() ?: return null
                    if (id.isBlank()) return null
                    val at = o["at"]?.longField() ?: return null
                    NodeRestart(
                        id = id,
                        at = at,
                        by = o["by"]?.str(),
                        phase = o["phase"]?.str()?.let { w -> Phase.entries.firstOrNull { it.wire == w } },
                        phaseAt = o["phaseAt"]?.longField(),
                        message = o["message"]?.str(),
                    )
                }
            } catch (_: Throwable) {
                // Because every Throwable is caught, malformed slot content only makes ask skip
                // that poll.
                null
            }

        private fun kotlinx.serialization.json.JsonElement?.str(): String? =
            (this as? JsonPrimitive)?.contentOrNull

        private fun kotlinx.serialization.json.JsonElement?.longField(): Long? =
            (this as? JsonPrimitive)?.longOrNull

        /**
         * Записывает команду по CAS (до 3 попыток) и ждёт ответа компьютера. Возвращает true
         * только при `done`; таймаут или `failed` — false и причина в [onStatus].
         * Если команду записать не удалось, бросает IllegalStateException.
         */
        suspend fun ask(
            machineId: String,
            by: String,
            kvGet: suspend (key: String) -> Pair<String, Long>?,
            kvSet: suspend (key: String, value: String, cas: Long) -> Long?,
            onStatus: (String) -> Unit,
            now: () -> Long = ::nowMs,
            pollMs: Long = 2500L,
            takeMs: Long = TAKE_MS,
            waitMs: Long = WAIT_MS,
        ): Boolean {
            val k = key(machineId)
            var pending = NodeRestart(id = UUID.randomUUID().toString(), at = now(), by = by)
            onStatus("Отправляю команду компьютеру…")
            // any stops at the first attempt whose kvSet returns non-null. Each attempt rereads
            // the slot to get the current CAS token, or -1 when the slot is empty. If another
            // write lands between the read and the set, that attempt fails and the next one reads
            // the newer token.
            val written = (0 until 3).any {
                val attempt = pending.toValue()
                val (_, cas) = kvGet(k) ?: (null to -1L)
                kvSet(k, attempt, cas) != null
            }
            if (!written) {
                error("Не удалось передать команду компьютеру")
            }
            val waitStarted = now()
            var lastSeenPhase: Phase? = null
            // Elapsed time is measured from the start of waiting, not from the write, and each
            // poll's own duration counts too. With the defaults (pollMs 2500, waitMs 300000) the
            // loop makes at most about 120 polls.
            while (now() - waitStarted < waitMs) {
                delay(pollMs)
                // A failed or empty read skips this poll; the loop keeps going until waitMs runs
                // out.
                val fresh = runCatching { kvGet(k)?.first }.getOrNull() ?: continue
                val current = fromValue(fresh) ?: continue
                if (current.id != pending.id) {
                    // A command with a different id is followed only if its at is not earlier than
                    // ours. lastSeenPhase is kept, so the newer command's phase is reported only
                    // if it differs from the last one shown.
                    if (current.at < pending.at) continue // чужая, старая команда
                    // Более новая команда: дальше следим за ней.
                    pending = current
                }
                // lastSeenPhase starts as null, so an unanswered command lands here on every poll.
                // With takeMs 60000 and pollMs 2500, the give-up check first passes around the
                // 25th poll, once more than 60 s have gone by.
                if (current.phase == lastSeenPhase) {
                    if (current.phase == null && now() - waitStarted > takeMs) {
                        onStatus(
                            "Компьютер не принял команду за минуту: компьютер выключен или спит, " +
                                "либо ZenmeRex на нём ещё не обновился до версии с «Перезапустить ZenmeRex»",
                        )
                        return false
                    }
                    continue
                }
                // Only a change of phase reaches the messages below, so each phase is reported
                // once.
                lastSeenPhase = current.phase
                when (current.phase) {
                    null -> Unit
                    Phase.Accepted -> onStatus("Компьютер принял команду — останавливаю работу агентов…")
                    Phase.Restarting -> onStatus("Перезапускаю ZenmeRex…")
                    Phase.Done -> {
                        onStatus("Компьютер снова на связи")
                        return true
                    }
                    Phase.Failed -> {
                        onStatus("Не удалось перезапустить ZenmeRex: ${current.message ?: "без подробностей"}")
                        return false
                    }
                }
            }
            // This uses integer division: the default 300000 ms prints 5, while a 90000 ms wait
            // would print 1.
            onStatus("Компьютер не вышел на связь за ${waitMs / 60_000} минут")
            return false
        }
    }
}
