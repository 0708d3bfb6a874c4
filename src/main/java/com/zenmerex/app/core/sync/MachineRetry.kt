package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.CutOffException
import com.zenmerex.app.core.net.NotConnectedException
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.delay

/**
 * Повтор команды, если машина не достигнута. Ждёт возврата
 * машины до ~45 с, затем дружественная ошибка. Не повторяет мутацию при обрывах, где исполнение неизвестно.
 */
object MachineRetry {
    const val WAIT_MS = 45_000L

    /** Вызывает [call] и повторяет его, пока машина недоступна, [active] истинно и дедлайн не прошёл. */
    suspend fun <T> run(
        method: String,
        active: () -> Boolean,
        daemonAway: suspend () -> Boolean?,
        now: () -> Long = ::nowMs,
        sleep: suspend (Long) -> Unit = { delay(it) },
        call: suspend () -> T,
    ): T {
        val deadline = now() + WAIT_MS
        var attempt = 0
        while (true) {
            try {
                return call()
            } catch (e: Exception) {
                val retry = when {
                    !active() -> false
                    // второе мнение перед показом «старой версии»
                    notReached(e) && e is RpcException && method != PROBE_METHOD -> when (daemonAway()) {
                        true -> true
                        false -> throw RpcException(
                            "На компьютере старая версия ZenmeRex — обновите её на компьютере и повторите",
                            LACKS_CODE,
                        )
                        null -> false
                    }
                    else -> notReached(e) || (e is CutOffException && safeToRepeat(method))
                }
                if (!retry) throw e
                // Only retryable failures reach this check, so other errors surface unchanged even
                // after the deadline.
                if (now() >= deadline) throw RpcException(RECONNECTING, RECONNECTING_CODE)
            }
            // Backoff is 1, 2 and 3 s, then 5 s for every later attempt, never past the deadline.
            // With 800 ms left, the sleep is 800 ms and one more call is made.
            sleep(minOf((listOf(1_000L, 2_000L, 3_000L).getOrElse(attempt) { 5_000L }), maxOf(0L, deadline - now())))
            attempt++
        }
    }

    /** Методы, безопасные к повтору при обрыве ответа: дубль им не навредит. */
    fun safeToRepeat(method: String): Boolean =
        method.split('.', ':', '_', '-').any { seg ->
            val s = seg.lowercase()
            // The prefix match needs an uppercase letter after the word, as in "listDir".
            // "listing" fails it.
            s in readWords || readWords.any { seg.length > it.length && seg.startsWith(it) && seg[it.length].isUpperCase() }
        }

    fun notReached(e: Throwable) =
        e is NotConnectedException || (e is RpcException && e.code == "RPC_METHOD_NOT_AVAILABLE")

    /**
     * Accepts the code with or without "RPC_", in any case.
     */
    fun lacks(e: Throwable) =
        e is RpcException && e.code?.uppercase()?.removePrefix("RPC_") == "METHOD_NOT_FOUND"

    /** По ошибке зонда: ушла ли машина. `null` — неизвестно. */
    fun awayBy(probeFailure: Throwable?): Boolean? = when {
        // No probe failure means the machine answered, so it is not away.
        probeFailure == null -> false
        notReached(probeFailure) || probeFailure is CutOffException -> true
        else -> null
    }

    private val readWords = setOf(
        "status", "detect", "list", "get", "read", "stat", "probe", "search", "info", "version", "ls",
    )
    const val LACKS_CODE = "RPC_METHOD_NOT_FOUND"
    const val PROBE_METHOD = "capabilities.detect"
    const val RECONNECTING_CODE = "machine_reconnecting"
    const val RECONNECTING = "Компьютер переподключается — повторите через минуту"
}
