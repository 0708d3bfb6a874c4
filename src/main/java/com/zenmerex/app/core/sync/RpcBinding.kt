package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Запечатывает тело RPC-вызова в конверт и вскрывает ответ на него.
 */
object RpcBinding {
    const val UPDATE_REQUIRED = "RPC_UPDATE_REQUIRED"

    /** Отказ: вызов пришёл повторно и не был выполнен. */
    const val REQUEST_REPLAYED = "RPC_REQUEST_REPLAYED"

    const val REQUEST_CLOCK_SKEW = "RPC_REQUEST_CLOCK_SKEW"
    const val CLOCK_SKEW_TEXT = "Часы этого устройства и компьютера расходятся больше чем на 10 минут — проверьте время на обоих"
    private const val VERSION = 2L

    private const val UNOPENED_PARAMS_ERROR = "Invalid RPC params"

    private val RESPONSE_KEYS = setOf("v", "k", "c", "r")

    /**
     * Запечатанный вызов: конверт, который уходит адресату, и [callId],
     * на котором должен открыться ответ.
     */
    class Sealed(val params: JsonObject, val callId: String)

    /** Цели, которые уже отвечали запечатанным ответом. */
    class BoundTargets {
        private val targets = MutableStateFlow<Set<String>>(emptySet())

        // update applies the addition atomically, so concurrent answers do not drop a target.
        internal fun answered(target: String) { targets.update { it + target } }

        internal fun contains(target: String): Boolean = target in targets.value
    }

    /** Результат попытки вскрыть ответ. */
    sealed interface Answer {
        /** Адресат ответил: это его результат. */
        class Result(val value: JsonElement?) : Answer

        /**
         * Адресат не вскрыл конверт и вернул открытый отказ «Invalid RPC params».
         */
        data object ReleasedResponder : Answer
    }

    /** Смещение часов каждой цели относительно своих. */
    class ClockOffsets {
        private val offsets = MutableStateFlow<Map<String, Long>>(emptyMap())

        fun of(target: String): Long = offsets.value[target] ?: 0L

        /**
         * Берём середину окна обмена как момент, к которому относится время цели.
         */
        fun learn(target: String, theirs: Long, sentAt: Long, answeredAt: Long) {
            val midpoint = (sentAt + answeredAt) / 2
            // The offset is their clock minus the round-trip midpoint: sent at 1000 and answered
            // at 1200, with theirs at 5100, stores 5100 - 1100 = 4000.
            offsets.update { it + (target to theirs - midpoint) }
        }
    }

    /** Время компьютера из отказа по расхождению часов, иначе null. */
    fun clockOf(value: JsonElement?): Long? =
        (value as? JsonObject)?.takeIf { it["errorCode"].str == REQUEST_CLOCK_SKEW }?.get("now")?.long

    /**
     * Запечатывает вызов [method] с [params] под случайным callId и отметкой времени [nowMs].
     */
    fun seal(
        method: String,
        params: JsonElement,
        cipher: ContentCipher,
        nowMs: Long,
        randomBytes: (Int) -> ByteArray = Crypto::randomBytes
    ): Sealed {
        // Each of the 16 bytes becomes two lowercase hex digits, giving 32 characters; masking
        // with 0xff keeps negative bytes from printing with a sign.
        val callId = randomBytes(16).joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
        val request = jsonOf(
            "v" to VERSION, "k" to "req", "m" to method, "c" to callId, "t" to nowMs,
            "p" to params
        )
        return Sealed(jsonOf("v" to VERSION, "sealed" to cipher.encrypt(request)), callId)
    }

    /**
     * Вскрывает ответ под [callId] и отмечает [target] в [bound] как ответившую
     * запечатанно. Открытый отказ «Invalid RPC params» даёт [Answer.ReleasedResponder],
     * если цель раньше не отвечала запечатанно; всё прочее — [RpcException].
     */
    fun open(result: JsonElement?, callId: String, cipher: ContentCipher, target: String, bound: BoundTargets): Answer {
        result.errorMessage()?.let { (text, code) -> throw RpcException(text, code) }
        val opened = (result.str?.let(cipher::decrypt) as? JsonObject)
        // A reply counts only if it has no keys besides v, k, c and r, matches this version, has
        // kind "res" and echoes this call's callId; a reply meant for another call fails here.
        if (opened != null && opened.keys.all { it in RESPONSE_KEYS } && opened["v"].long == VERSION && opened["k"].str == "res" && opened["c"].str == callId) {
            bound.answered(target)
            return Answer.Result(opened["r"])
        }
        if ((result as? JsonObject)?.let { it.keys == setOf("error") && it["error"].str == UNOPENED_PARAMS_ERROR } == true) {
            // Once a target has answered sealed, a plain "Invalid RPC params" from it is refused
            // rather than taken as an older responder.
            if (bound.contains(target)) throw RpcException("Компьютер ответил как старая версия ZenmeRex, хотя раньше отвечал как новая. Если его откатили, перезапустите приложение", UPDATE_REQUIRED)
            return Answer.ReleasedResponder
        }
        // Every other reply, including one that does not open, is refused with UPDATE_REQUIRED;
        // refusalMessage always has text for that code, so the !! holds.
        throw RpcException(refusalMessage(UPDATE_REQUIRED)!!, UPDATE_REQUIRED)
    }

    /**
     * Вскрывает ответ без проверки callId и цели; не запечатанный ответ
     * возвращается как есть.
     */
    fun openUnbound(result: JsonElement?, cipher: ContentCipher): JsonElement? {
        result.errorMessage()?.let { (text, code) -> throw RpcException(text, code) }
        // The raw result is returned when it is not a string or when decrypt gives null.
        return result.str?.let(cipher::decrypt) ?: result
    }

    /**
     * Both error and errorCode must be strings; known codes get local text, and unknown ones keep
     * the text that was sent.
     */
    private fun JsonElement?.errorMessage(): Pair<String, String>? {
        val value = this as? JsonObject ?: return null
        val raw = value["error"].str ?: return null
        val code = value["errorCode"].str ?: return null
        return (refusalMessage(code) ?: raw) to code
    }

    /**
     * Текст для известных кодов отказа; для неизвестного кода — null.
     */
    private fun refusalMessage(code: String): String? = when (code) {
        REQUEST_REPLAYED -> "Компьютер уже получал этот вызов и не выполнил его повторно"
        UPDATE_REQUIRED -> "Вызов не прошёл проверку подлинности. Обновите ZenmeRex на компьютере и в приложении"
        REQUEST_CLOCK_SKEW -> CLOCK_SKEW_TEXT
        else -> null
    }
}
