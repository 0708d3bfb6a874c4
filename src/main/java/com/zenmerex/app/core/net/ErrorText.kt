package com.zenmerex.app.core.net

import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.RpcException
import kotlinx.coroutines.TimeoutCancellationException
import java.io.IOException

/**
 * Фабрика понятных русских сообщений об ошибках. Известные типы и коды получают
 * готовый текст; иначе показывается собственное сообщение ошибки или [fallback].
 */
object ErrorText {
    const val NO_CONNECTION = "Нет связи с сервером — повторите, когда связь вернётся"
    const val NO_ANSWER = "Нет ответа вовремя — компьютер или сервер не ответили"
    const val SERVER_DOWN = "Сервер временно недоступен — повторите через минуту"
    const val NOT_REACHABLE = "Компьютер или чат сейчас не на связи"
    const val CUT_OFF = "Связь прервалась до ответа — проверьте, получилось ли, и повторите"
    const val OLD_COMPUTER =
        "На компьютере старая версия ZenmeRex — обновите её на компьютере и повторите"

    /**
     * Order matters: HttpException and CutOffException are IOExceptions, so their branches must
     * stay above the generic IOException ones.
     */
    fun of(error: Throwable, fallback: String = "Не получилось"): String = when {
        error is NotConnectedException -> NO_CONNECTION
        error is NoAnswerException || error is TimeoutCancellationException -> NO_ANSWER
        error is CutOffException -> CUT_OFF
        error is HttpException -> when (error.code) {
            401, 403 -> "Сервер не принял вход — войдите заново"
            404 -> "На сервере этого нет — обновите экран"
            429 -> "Сервер просит подождать — повторите через минуту"
            413 -> "Слишком большой объём для сервера"
            in TRANSIENT -> SERVER_DOWN
            else -> "Сервер отказал (код ${error.code})"
        }
        // Явный маппинг кодов RPC.
        error is RpcException -> when (error.code) {
            "RPC_METHOD_NOT_AVAILABLE", "RPC_SESSION_MACHINE_CONTROL_UNAVAILABLE" -> NOT_REACHABLE
            "RPC_METHOD_NOT_FOUND" -> OLD_COMPUTER
            "RPC_FORBIDDEN" -> "Нет доступа"
            else -> {
                // RPC codes not listed above are recognised by their message text.
                val message = error.message
                when {
                    message == null -> fallback
                    // Server timeout wording inside an RPC error counts as no answer, in any
                    // letter case.
                    message.contains("timed out", ignoreCase = true) ||
                        message.contains("timeout", ignoreCase = true) -> NO_ANSWER
                    message.equals("Internal error", ignoreCase = true) -> "Сбой на сервере — повторите"
                    else -> own(message) ?: fallback
                }
            }
        }
        // Любой разрыв соединения → русское сообщение.
        error is java.io.IOException && isConnectionFailure(error) -> NO_CONNECTION
        // Прочий IOException: сетевые маркеры в сообщении → NO_CONNECTION;
        // иначе собственное сообщение или fallback.
        error is java.io.IOException -> {
            // A null message becomes empty, matches no marker, and then yields fallback.
            val m = error.message.orEmpty()
            if (NETWORK_WORDS.any { m.contains(it, ignoreCase = true) }) NO_CONNECTION
            else own(error.message) ?: fallback
        }
        else -> own(error.message) ?: fallback
    }

    /**
     * 408 and 425 are client-side codes but are also shown as a temporary server outage.
     */
    private val TRANSIENT = setOf(408, 425, 500, 502, 503, 504)
    /**
     * Matched as case-insensitive substrings, so "Connection reset by peer" maps to NO_CONNECTION.
     */
    private val NETWORK_WORDS = listOf(
        "end of stream", "connection reset", "connection abort", "connection closed",
        "broken pipe", "failed to connect", "unable to resolve host", "stream was reset",
        "tunnel",
    )

    /** Непустое сообщение показываем как есть, либо переводим сообщение об отсутствующем агенте. */
    private fun own(message: String?): String? =
        message?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { agentMissing(it) ?: it }

    // Сервер пишет технически и по-английски:
    // «CLI (id) is not available from any configured source …». Переводим,
    // подставляя название агента, если он известен, иначе его id.
    private val MISSING_AGENT =
        Regex("""CLI \(([A-Za-z0-9_][A-Za-z0-9_-]*)\) is not available from any configured source""")

    private fun agentMissing(message: String): String? {
        // For "CLI (abc-1) is not available from any configured source" the id is "abc-1"; no
        // match returns null so own() keeps the text.
        val id = MISSING_AGENT.find(message)?.groupValues?.get(1) ?: return null
        // An id missing from AgentTools.all is shown in place of a title.
        val title = AgentTools.all.firstOrNull { it.id == id }?.title ?: id
        return "На этом компьютере нет $title — установите его в " +
            "«Настройки → Компьютеры» или выберите другую нейросеть"
    }
}
