package com.zenmerex.desktop

import com.zenmerex.app.platform.lockFile
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Strict single run of Home Agent.
 *
 * The first process holds the exclusive lock and re-shows its window on a
 * loopback port. A second launch that finds the lock asks that process to
 * show its window and hands over its protocol link, if any. `acquire`
 * returns a [SingleInstance] for the leader, or null for a launch whose
 * link has been delivered to the running instance.
 */
class SingleInstance private constructor(
    private val server: ServerSocket,
    private val lock: AutoCloseable?,
) {
    /**
     * Volatile because it is set by the caller but read on the accept thread.
     */
    @Volatile
    var onShow: (String?) -> Unit = {}

    init {
        thread(name = "single-instance", isDaemon = true) {
            while (!server.isClosed) {
                // A failed accept, including one caused by close(), loops back, and the isClosed
                // check ends the thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    socket.use { connection ->
                        connection.soTimeout = 2_000
                        val message = connection.getInputStream().bufferedReader()
                            .readLine().orEmpty()
                        if (message == HELLO ||
                            message.startsWith("$HELLO ")
                        ) {
                            connection.getOutputStream().write(
                                "$ACK\n".toByteArray(Charsets.UTF_8),
                            )
                            // An empty show just re-exposes the window; a
                            // second launch's protocol link rides along.
                            onShow(
                                message.removePrefix(HELLO).trim().takeIf {
                                    it.startsWith("zenmerex://")
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /** Stop listening; the lock stays held. */
    fun close() {
        runCatching { server.close() }
    }

    /** Relinquish the role by releasing the lock. */
    internal fun release() {
        runCatching { lock?.close() }
    }

    companion object {
        private const val HELLO = "zenmerex-show"
        private const val ACK = "zenmerex-ok"
        private const val LOCK = "instance.lock"
        private const val PORT = "instance.port"
        private const val WAIT_MS = 30_000L
        private const val POLL_MS = 200L

        /**
         * The role of this launch. While another process holds the lock but
         * does not answer, keeps trying until [waitMs] has passed.
         */
        fun acquire(
            dir: File,
            link: String? = null,
            waitMs: Long = WAIT_MS,
            log: (String) -> Unit = {},
        ): SingleInstance? {
            dir.mkdirs()
            val portFile = File(dir, PORT)
            val deadline = System.currentTimeMillis() + waitMs
            while (true) {
                val lock = try {
                    lockFile(File(dir, LOCK), false)
                } catch (e: Exception) {
                    // Lock file unusable: message the leader if alive, else
                    // run without a lock rather than refuse to start.
                    return if (ask(portFile, link)) null else start(portFile, null)
                }
                // Even with the lock, a released leader may still be listening, so it is asked
                // first; if it answers, this launch drops the lock and ends.
                if (lock != null) {
                    return if (ask(portFile, link)) {
                        runCatching { lock.close() }
                        null
                    } else {
                        start(portFile, lock)
                    }
                }
                // A null lock counts as held elsewhere. The holder may not have written its port
                // yet, so failing to reach it is retried rather than final.
                if (ask(portFile, link)) return null
                // With the defaults, 30,000 ms polled every 200 ms gives about 150 attempts before
                // giving up.
                if (System.currentTimeMillis() >= deadline) {
                    log(
                        "ZenmeRex is running here but has not answered for " +
                            "${waitMs / 1000} s (ending, or not responding): " +
                            "this start ends",
                    )
                    return null
                }
                Thread.sleep(POLL_MS)
            }
        }

        private fun start(portFile: File, lock: AutoCloseable?): SingleInstance {
            val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
            // The port is written only after the socket is bound, so an asker never reads a port
            // with nothing behind it.
            portFile.writeText(server.localPort.toString())
            return SingleInstance(server, lock)
        }

        private fun ask(portFile: File, link: String?): Boolean {
            val port = runCatching { portFile.readText().trim().toInt() }.getOrNull()
            return port != null && askToShow(port, link)
        }

        /** Ask the running instance, under [port], to bring its window up. */
        private fun askToShow(port: Int, link: String?): Boolean = runCatching {
            Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                socket.soTimeout = 1_500
                socket.getOutputStream().write(
                    "$HELLO${link?.let { " $it" }.orEmpty()}\n"
                        .toByteArray(Charsets.UTF_8),
                )
                // Success needs the exact ACK line; a refusal, timeout or other reply yields
                // false.
                socket.getInputStream().bufferedReader().readLine() == ACK
            }
        }.getOrDefault(false)
    }
}
