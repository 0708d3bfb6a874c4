package com.zenmerex.app.core.net

import com.zenmerex.app.core.AppLog
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Следим, через какой локальный адрес ОС отправляет трафик до сервера (маршрут, который
 * выбрала ОС). Маршрут узнаём через connect UDP-сокета к серверу и раз в тик сверяем
 * его с прошлым; решение, что делать с изменением, принимает [NetworkRoute.step].
 *
 * Если маршрута нет, [NetworkRoute.step] это игнорирует: момент переключения
 * не путаем с «отвалилось».
 */
class NetworkMonitor(
    /** Хост сервера берём на каждой проверке. */
    private val host: () -> String?,
    /** Что делать при [NetworkRoute.Step.Check] или [NetworkRoute.Step.Back]. */
    private val onStep: (NetworkRoute.Step) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var generation = 0

    /**
     * Адрес, через который сейчас уходит трафик до сервера, — или null, если маршрута нет.
     * Connect у UDP-сокета ничего не отправляет: ядро только выбирает маршрут
     * и локальный адрес для него.
     */
    private fun route(): String? = runCatching {
        DatagramSocket().use { s ->
            s.connect(InetSocketAddress(host() ?: FALLBACK_HOST, 443))
            // The any-local address means the kernel picked no route, so it is reported as null
            // like any failure caught by runCatching.
            s.localAddress?.takeUnless { it.isAnyLocalAddress }?.hostAddress
        }
    }.getOrNull()

    fun start() {
        if (running) return
        running = true
        val gen = ++generation
        thread(name = "network-monitor", isDaemon = true) {
            // The baseline is taken before the first sleep, so starting the monitor never triggers
            // a step by itself.
            var last = route()
            var lastTick = System.currentTimeMillis()
            while (running && gen == generation) {
                // stop() takes effect only after this sleep ends; the thread is not interrupted.
                Thread.sleep(5_000L)
                if (gen != generation) break
                val now = System.currentTimeMillis()
                // скачок времени сильно длиннее тика — устройство спало
                val woke = now - lastTick > 20_000L
                lastTick = now
                val cur = route()
                when (val s = NetworkRoute.step(last, cur, woke)) {
                    NetworkRoute.Step.None -> Unit
                    else -> {
                        AppLog.i(TAG, if (woke) "resumed from sleep" else "route to the server: $last → $cur")
                        onStep(s)
                    }
                }
                // пропажа маршрута не считается переключением: держим прошлый адрес
                // и сверяемся с ним, когда маршрут вернётся
                last = cur ?: last
            }
        }
    }

    fun stop() {
        running = false
    }

    private companion object {
        const val TAG = "NetworkMonitor"

        /**
         * Хост для проверки маршрута, если сервер не задан. ZENMEREX_PROBE_HOST ставит вместо него
         * другой, например 127.0.0.1 в прогонах и тестах.
         */
        val FALLBACK_HOST: String = System.getenv("ZENMEREX_PROBE_HOST")?.takeIf { it.isNotBlank() } ?: "1.1.1.1"
    }
}
