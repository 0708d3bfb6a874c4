/*
 * Holds the broker, relay and optional STT addresses of a node contour and checks them together.
 * valid is true only when the broker passes validBroker, the relay is a loopback host:port and stt
 * is either absent or also loopback.
 */
package com.zenmerex.desktop.node

import java.net.URI

/** Адреса контура ноды: брокер, локальный relay и необязательный локальный STT. */
data class NodeContour(
    val broker: String = DEFAULT_BROKER,
    val relay: String,
    val stt: String? = null,
) {
    val valid: Boolean
        get() = validBroker(broker) &&
            loopback(relay) &&
            (stt == null || loopback(stt))

    companion object {
        const val DEFAULT_BROKER = "https://broker.example/contour"
        private val LOOPBACK = Regex("""(127\.0\.0\.1|localhost):([0-9]{1,5})""")

        private fun loopback(address: String): Boolean {
            val port = LOOPBACK.matchEntire(address)?.groupValues?.get(2)?.toIntOrNull() ?: return false
            return port in 1..65535
        }

        /** Брокер — https-адрес без запроса, фрагмента, учётных данных и завершающего «/»; http только для локального хоста. */
        private fun validBroker(url: String): Boolean {
            // A string that URI cannot parse counts as invalid.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            if (
                    uri.rawQuery != null ||
                    uri.rawFragment != null ||
                    uri.rawUserInfo != null ||
                    url.endsWith("/") ||
                    uri.host.isNullOrEmpty()
            ) return false
            return uri.scheme == "https" ||
                uri.scheme == "http" &&
                    (uri.host == "127.0.0.1" || uri.host == "localhost")
        }
    }
}
