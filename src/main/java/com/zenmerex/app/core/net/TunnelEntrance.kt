package com.zenmerex.app.core.net

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * The tunnel's end of the line, for code that cannot be handed a socket and only takes a URL.
 *
 * It listens on a loopback port, and each connection to that port is carried over TLS
 * to the node of [route], whose certificate must name that node and match its pin.
 * Bytes are streamed both ways unchanged.
 *
 * When the node cannot be reached, the local connection is closed and the failure is
 * written to [log], once until a connection gets through again.
 */
class TunnelEntrance(
    private val route: TunnelRoute,
    service: String = "",
    /**
     * The port to put the tunnel's end of the line on, if it can be bound.
     *
     * 0, or one that cannot be taken, takes any free port.
     */
    preferredPort: Int = 0,
    private val log: (String) -> Unit = {},
) : Closeable {

    // For example, service "web" on node "abc" gives "web.abc.node.zenmerex"; an empty service
    // gives "abc.node.zenmerex".
    private val host = (if (service.isEmpty()) "" else "$service.") + "${route.nodeId}.node.zenmerex"
    private val server = bindLoopback(preferredPort)

    /** The port a caller connects to — on 127.0.0.1, which is all it will answer. */
    val port: Int
        get() = server.localPort

    /** The same, as an http URL on 127.0.0.1. */
    val url: String
        get() = "http://127.0.0.1:$port"

    @Volatile private var closed = false

    /** Connections in flight, capped at [MAX_CONNECTIONS]. */
    private val live = AtomicInteger()

    /** How many connections in a row have not reached the node; only the first is logged. */
    @Volatile private var failuresInRow = 0

    @Volatile private var refusedSaid = false

    private val tls: SSLSocketFactory = run {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(
            null,
            arrayOf(object : X509TrustManager {
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    val leaf = chain.firstOrNull()
                        ?: throw CertificateException("Компьютер не подтвердил свою подлинность")
                    // Trust rests on the node id and pin in the leaf alone; no issuer chain is
                    // checked, which is why getAcceptedIssuers is empty.
                    if (Tunnels.nodeOfCertificate(leaf) != route.nodeId || Tunnels.pinOf(leaf) != route.pin) {
                        throw CertificateException("Подлинность компьютера не подтверждена")
                    }
                }
                // This side is only ever a TLS client, so any client chain is rejected.
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String): Nothing =
                    throw CertificateException("no clients")
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }),
            null,
        )
        ctx.socketFactory
    }

    init {
        // Warm the route up before accepting connections.
        Tunnels.warm(route)
        thread(isDaemon = true, name = "tunnel-entrance-${route.nodeId}") {
            while (!closed) {
                val local = try {
                    server.accept()
                } catch (e: IOException) {
                    // close() makes accept throw, which ends the loop; any other failure waits a
                    // second rather than spinning.
                    if (closed || server.isClosed) break
                    log("tunnel entrance: accept failed: ${e.message}")
                    Thread.sleep(1000)
                    continue
                }
                // The count is raised before it is checked and lowered again on refusal, so the
                // cap holds without a lock.
                if (live.incrementAndGet() > MAX_CONNECTIONS) {
                    live.decrementAndGet()
                    runCatching { local.close() }
                    // refusedSaid is cleared only in reached(), so a refusal is logged again only
                    // after a later connection gets through to the node.
                    if (!refusedSaid) log("tunnel entrance: $MAX_CONNECTIONS connections at once — refusing more until they end")
                    refusedSaid = true
                    continue
                }
                try {
                    thread(isDaemon = true, name = "tunnel-entrance-conn") { serve(local) }
                } catch (e: Throwable) {
                    // The slot taken above is given back, since no thread will release it.
                    live.decrementAndGet()
                    runCatching { local.close() }
                    log("tunnel entrance: no thread for a connection: ${e.message}")
                }
            }
        }
    }

    private fun serve(local: Socket) {
        var bridge: Socket? = null
        var tlsSocket: SSLSocket? = null
        // The deadline covers the handshake only; the data has none.
        val handshakeMs = Tunnels.timeouts.handshakeMs.toInt()
        try {
            bridge = Socket().also { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), Tunnels.bridge(route, 15_000)), 15_000) }
            // With autoClose true, closing tlsSocket also closes bridge.
            tlsSocket = (tls.createSocket(bridge, host, 443, true)) as SSLSocket
            // SNI carries host, so the node sees which service is asked for.
            tlsSocket.sslParameters = tlsSocket.sslParameters.also { it.serverNames = listOf(SNIHostName(host)) }
            tlsSocket.soTimeout = handshakeMs      // a stalled handshake must end
            tlsSocket.startHandshake()
            // Back to no read timeout, so a connection idle between requests is not cut.
            tlsSocket.soTimeout = 0
            // The node answered and vouched for itself.
            reached()

            // Two pumps, one each way.
            val pending = AtomicInteger(2)
            servePump(pending, local, tlsSocket)
            servePump(pending, tlsSocket, local)
        } catch (e: Exception) {
            runCatching { tlsSocket?.close() }
            runCatching { bridge?.close() }
            runCatching { local.close() }
            // The pumps never started on this path, so the slot is released here.
            live.decrementAndGet()
            // Failures caused by close() are not logged.
            if (!closed) failed(e)
        }
    }

    /** The node answered and vouched for itself — the failures in a row start over. */
    private fun reached() {
        refusedSaid = false
        val was = failuresInRow
        failuresInRow = 0
        if (was > 0) log("tunnel entrance: connections reach the node again (after $was that did not)")
    }

    /** One connection did not get there — say so once, and not again until it does. */
    private fun failed(e: Exception) {
        failuresInRow++
        if (failuresInRow == 1) log("tunnel entrance: a connection did not reach the node: ${e.javaClass.simpleName}: ${e.message}")
    }

    override fun close() {
        closed = true
        // Only the listener stops; connections already served keep running until their sockets
        // end.
        runCatching { server.close() }
    }

    private fun servePump(pending: AtomicInteger, input: Socket, output: Socket) = thread(isDaemon = true) {
        try {
            input.inputStream.copyTo(output.outputStream, 16 * 1024)
        } catch (_: IOException) {
        } finally {
            runCatching { output.close() }     // ends the other pump too
            runCatching { input.close() }
            // Both pumps share one slot in live, so it is released only when the second pump ends,
            // whichever direction finishes first.
            if (pending.decrementAndGet() == 0) live.decrementAndGet()
        }
    }

    companion object {
        /** The most connections served at once; more are refused. */
        const val MAX_CONNECTIONS = 256

        /**
         * Bind a loopback listener to [preferred] if it can be taken, trying [attempts]
         * times with [pauseMs] between tries — and to any free port otherwise, or at 0.
         */
        fun bindLoopback(preferred: Int, attempts: Int = 10, pauseMs: Long = 300): ServerSocket {
            // 0 or any value outside the port range goes straight to a free port.
            if (preferred in 1..65535) {
                repeat(attempts) { i ->
                    try {
                        return ServerSocket(preferred, 50, InetAddress.getLoopbackAddress())
                    } catch (_: IOException) {
                        // No pause after the last try.
                        if (i < attempts - 1) Thread.sleep(pauseMs)
                    }
                }
            }
            return ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        }
    }
}
