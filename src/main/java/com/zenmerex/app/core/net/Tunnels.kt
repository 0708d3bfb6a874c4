package com.zenmerex.app.core.net

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.SocketFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.tls.OkHostnameVerifier

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Маршрутизация запросов к виртуальным узлам *.node.zenmerex через туннели брокера:
 * перезапись адресов, DNS, прокси, сокеты, TLS-проверки и одна сессия TunnelMux на узел.
 */
object Tunnels {
    /** Виртуальный домен узлов ZenmeRex; такие имена не уходят в системный DNS. */
    const val SUFFIX = ".node.zenmerex"

    @Volatile private var routes: Map<String, TunnelRoute> = emptyMap()

    /** Вызывается, когда набор маршрутов изменился. */
    @Volatile var onChange: (() -> Unit)? = null

    @Volatile private var local: Map<String, Int> = emptyMap()

    /** Таймауты брокера и мультиплексора. */
    data class Timeouts(
        val brokerMs: Long = 20_000,
        val muxOpenMs: Long = 30_000,
        val handshakeMs: Long = 20_000,
        val silentStreamMs: Long = 20_000,
        val silentStreams: Int = 3,
    )

    @Volatile internal var timeouts: Timeouts = Timeouts()

    /** Заменяет все маршруты; при изменении зовёт onChange. */
    fun use(list: List<TunnelRoute>) {
        val next = list.associateBy { it.host }
        // Map equality means onChange fires only when the content differs; for duplicate hosts the
        // last route wins.
        val changed = next != routes
        routes = next
        if (changed) onChange?.invoke()
    }

    /**
     * The name is lowercased, so it only matches routes stored under lowercase hosts.
     */
    fun routeFor(host: String): TunnelRoute? = routes[host.lowercase()]

    /** Добавляет или заменяет один маршрут; onChange — только если маршрут изменился. */
    fun add(route: TunnelRoute) {
        if (routes[route.host] == route) return
        routes = routes + (route.host to route)
        onChange?.invoke()
    }

    /** Узел доступен напрямую на локальном порту 127.0.0.1. */
    fun useLocal(nodeId: String, port: Int) {
        local = local + (nodeId to port)
    }

    /** Локальный адрес узла из serverUrl, если для узла задан локальный порт, иначе null. */
    fun localUrlOf(serverUrl: String): String? {
        val node = nodeOf(hostOf(serverUrl)) ?: return null
        val port = local[node] ?: return null
        return "http://127.0.0.1:$port"
    }

    /** Маршрут по id узла. */
    private fun byNode(nodeId: String): TunnelRoute? = routes.values.firstOrNull { it.nodeId == nodeId }

    /** Id узла из имени *.node.zenmerex (последняя метка перед суффиксом), иначе null. */
    fun nodeOf(host: String): String? {
        val h = host.lowercase()
        if (!h.endsWith(SUFFIX)) return null
        // Example: a.b.node.zenmerex gives b.
        return h.removeSuffix(SUFFIX).substringAfterLast('.')
    }

    /**
     * Узел с локальным портом — на http://127.0.0.1:порт; хост с маршрутом — на имя его узла
     * (путь /stt/... уходит на stt.<узел> без первого сегмента); остальное не меняется.
     */
    fun rewrite(url: HttpUrl): HttpUrl {
        // A local port wins over a broker route.
        nodeOf(url.host)?.let { node ->
            local[node]?.let { port ->
                return url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            }
        }
        val r = routeFor(url.host) ?: return url
        return if (url.pathSegments.firstOrNull() == "stt") {
            url.newBuilder()
                .scheme("https")
                .host("stt.${r.nodeId}$SUFFIX")
                .port(443)
                .encodedPath("/" + url.encodedPathSegments.drop(1).joinToString("/"))
                .build()
        } else {
            url.newBuilder().scheme("https").host("${r.nodeId}$SUFFIX").port(443).build()
        }
    }

    val interceptor: Interceptor =
        Interceptor { chain ->
            val req = chain.request()
            val url = rewrite(req.url)
            // rewrite returns the same instance when nothing changes, so the request is reused as
            // is.
            chain.proceed(if (url === req.url) req else req.newBuilder().url(url).build())
        }

    /** Сокеты, которые для имён узлов подключаются к локальному мосту туннеля. */
    val socketFactory: SocketFactory = object : SocketFactory() {
        override fun createSocket(): Socket = TunnelAwareSocket()

        override fun createSocket(
            host: String,
            port: Int,
        ): Socket = TunnelAwareSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int,
        ): Socket =
            TunnelAwareSocket().apply {
                bind(InetSocketAddress(localHost, localPort))
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(
            host: InetAddress,
            port: Int,
        ): Socket = TunnelAwareSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int,
        ): Socket =
            TunnelAwareSocket().apply {
                bind(InetSocketAddress(localAddress, localPort))
                connect(InetSocketAddress(address, port))
            }
    }

    /** Имена узлов резолвятся в 127.0.0.1, остальные — системным DNS. */
    val dns: Dns =
        object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                if (nodeOf(hostname) != null) listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))
                else Dns.SYSTEM.lookup(hostname)
        }

    /**
     * Для узлов прокси не используется.
     * Любой не-виртуальный адрес проходит к системному селектору.
     */
    val proxySelector: ProxySelector =
        object : ProxySelector() {
            // Captured once, when this object is created.
            private val system = ProxySelector.getDefault()

            override fun select(uri: URI?): List<Proxy> {
                val host = uri?.host
                // A node name always gets NO_PROXY so the socket reaches TunnelAwareSocket
                // directly; other hosts use the system selector, or NO_PROXY if there is none.
                return if (host == null || nodeOf(host) == null) system?.select(uri) ?: listOf(Proxy.NO_PROXY) else listOf(Proxy.NO_PROXY)
            }

            override fun connectFailed(
                uri: URI?,
                sa: SocketAddress?,
                ioe: IOException?,
            ) {
                system?.connectFailed(uri, sa, ioe)
            }
        }

    /** Пин сертификата: base64 от SHA-256 его открытого ключа. */
    fun pinOf(cert: X509Certificate): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))

    /** Id узла из первого DNS SAN (тип 2) сертификата с именем узла. */
    internal fun nodeOfCertificate(cert: X509Certificate): String? =
        cert.subjectAlternativeNames?.firstNotNullOfOrNull { san ->
            (san!!.getOrNull(0) as? Int)?.takeIf { it == 2 }?.let { nodeOf(san[1].toString()) }
        }

    /**
     * Сертификаты узлов сверяются с пином маршрута узла; остальные (и узлы без пина)
     * проверяет системный trust manager.
     */
    fun trustManager(system: X509TrustManager): X509TrustManager =
        object : X509TrustManager {
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
            ) {
                system.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
            ) {
                val leaf = chain?.firstOrNull()
                val node = leaf?.let { nodeOfCertificate(it) }
                val pin = node?.let { byNode(it)?.pin }
                // Falls back to the system check when the leaf names no node or the node's route
                // has no pin; otherwise the system CA check is skipped and the pin alone decides.
                if (leaf == null || pin == null) {
                    system.checkServerTrusted(chain, authType)
                    return
                }
                if (pinOf(leaf) != pin) throw CertificateException("Сертификат узла $node не совпал с пином")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
        }

    val hostnameVerifier: HostnameVerifier = HostnameVerifier { host, session ->
        val wantedNodeId = nodeOf(host)
        if (wantedNodeId == null) {
            // Обычные HTTPS/WSS-хосты сохраняют стандартную проверку имени OkHttp.
            OkHostnameVerifier.verify(host, session)
        } else {
            // Сертификат узла несёт DNS SAN *.node.zenmerex; узел в нём должен совпасть с запрошенным.
            val leaf = session.peerCertificates.firstOrNull() as? X509Certificate
            // A node session passes only when its leaf certificate names the same node that was
            // requested; without a leaf it fails.
            nodeOfCertificate(leaf ?: return@HostnameVerifier false) == wantedNodeId
        }
    }

    /** Подключает к OkHttp перезапись адресов, DNS, прокси, сокеты и TLS-проверки для узлов. */
    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // A null KeyStore loads the platform's default CA set.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        // first() throws if the platform gives no X509TrustManager.
        val system = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trust = trustManager(system)
        // The same trust manager goes to sslSocketFactory so OkHttp validates chains with it.
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
        return builder
            .addInterceptor(interceptor)
            .dns(dns)
            .proxySelector(proxySelector)
            .socketFactory(socketFactory)
            .sslSocketFactory(ssl.socketFactory, trust)
            .hostnameVerifier(hostnameVerifier)
    }

    /** Заранее поднимает мультиплексор узла в фоне. */
    fun warm(route: TunnelRoute) {
        // The session is only prepared here; a failure is dropped and the next muxFor tries again.
        thread(isDaemon = true, name = "tunnel-warm-${route.nodeId}") { muxFor(route, 15_000) }
    }

    // ---------- мультиплексор туннеля: один брокер-сокет, N логических подключений ----------
    private fun keyOf(route: TunnelRoute): String = "${route.broker}|${route.nodeId}"

    /** Активная сессия узла, если есть. */
    internal fun session(route: TunnelRoute): TunnelMux? = muxes[keyOf(route)]

    /** Сессии по ключу брокер|узел. */
    private val muxes = ConcurrentHashMap<String, TunnelMux>()

    /** До какого времени узел обходится без mux (тогда отдельный WebSocket на подключение). */
    private val withoutMuxUntil = ConcurrentHashMap<String, Long>()
    /**
     * 10 minutes.
     */
    private const val WITHOUT_MUX_MS = 600_000L

    /** Лимит очереди отправки WebSocket, байт. */
    private const val QUEUE_LIMIT = 1_048_576L

    @Volatile private var brokerClientOrNull: OkHttpClient? = null
    private fun brokerClient(t: Timeouts): OkHttpClient {
        return OkHttpClient.Builder()
            .dispatcher(
                Dispatcher().apply {
                    // All tunnel calls go to the broker host, so the OkHttp default of 5 per host
                    // would queue them.
                    maxRequests = 256
                    maxRequestsPerHost = 256
                },
            )
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(t.brokerMs, TimeUnit.MILLISECONDS)
            .writeTimeout(t.brokerMs, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }

    private fun getBrokerClient(): OkHttpClient = brokerClientOrNull
        ?: synchronized(this) {
            // Built once with the timeouts current at first use; later changes to timeouts apply
            // only after reset.
            brokerClientOrNull ?: brokerClient(timeouts).also { brokerClientOrNull = it }
        }

    /**
     * Полный сброс транспорта: закрываются все mux, снимаются отметки «без mux»,
     * старый брокерный клиент отменяет запросы и закрывает соединения.
     */
    fun reset() {
        val oldClient =
            synchronized(this) {
                brokerClientOrNull.also { brokerClientOrNull = null }
            }
        val oldMuxes =
            synchronized(muxes) {
                // Same lock as muxFor, so no session is added between the copy and the clear.
                muxes.values.toList().also { muxes.clear() }
            }
        // Closed outside the lock; their remove callbacks find nothing, as the map is already
        // empty.
        oldMuxes.forEach { it.close() }
        withoutMuxUntil.clear()
        oldClient?.dispatcher?.cancelAll()
        oldClient?.connectionPool?.evictAll()
    }

    /**
     * Открывает одноразовый сервер на loopback и возвращает его порт; принятое подключение
     * идёт через mux узла или, если узел без mux, через отдельный WebSocket.
     */
    internal fun bridge(
        route: TunnelRoute,
        timeoutMs: Int,
    ): Int {
        // Port 0 picks a free port; backlog 1 and the loopback address limit it to one local
        // client.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A connect timeout of 0 or less becomes 15 s, for accept and for opening the mux.
        server.soTimeout = if (timeoutMs > 0) timeoutMs else 15_000
        thread(isDaemon = true, name = "tunnel-${route.nodeId}") {
            val local =
                try {
                    server.accept()
                } catch (_: IOException) {
                    null
                } finally {
                    // The server closes after the first accept or timeout, so each bridge port
                    // serves one connection.
                    runCatching { server.close() }
                }
                    ?: return@thread
            // The mux is opened only after the client has connected, inside the same connect
            // timeout.
            val mux = muxFor(route, if (timeoutMs > 0) timeoutMs.toLong() else 15_000)
            val stream = mux?.let { runCatching { it.open() }.getOrNull() }
            if (stream != null) {
                // mux-путь: подключение идёт логическим потоком общей сессии
                stream.carry(local)
            } else if (withoutMux(route)) {
                // узел без mux: отдельный WebSocket на подключение
                carryAlone(route, local)
            } else runCatching { local.close() }
        }
        return server.localPort
    }

    /** Подключение без мультиплексора: свой WebSocket к брокеру. */
    private fun carryAlone(
        route: TunnelRoute,
        local: Socket,
    ) {
        val done = AtomicBoolean(false)
        val out = local.getOutputStream()
        val ws = Ref.ObjectRef<WebSocket?>()
        val req = Request.Builder().url("${route.broker}/tunnel/v1/connect?node=${route.nodeId}").build()
        ws.element = getBrokerClient().newWebSocket(
            req,
            object : WebSocketListener() {
                override fun onMessage(
                    webSocket: WebSocket,
                    bytes: ByteString,
                ) {
                    try {
                        out.write(bytes.toByteArray())
                        out.flush()
                    } catch (_: IOException) {
                        carryAloneEnd(done, ws, local)
                    }
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?,
                ) {
                    carryAloneEnd(done, ws, local)
                }

                override fun onClosing(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String,
                ) {
                    carryAloneEnd(done, ws, local)
                }

                override fun onClosed(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String,
                ) {
                    carryAloneEnd(done, ws, local)
                }
            },
        )
        val buf = ByteArray(16 * 1024)
        try {
            val input = local.getInputStream()
            while (!done.get()) {
                val n = input.read(buf)
                if (n < 0) break
                // Back-pressure: while more than 1_048_576 bytes wait in the WebSocket queue,
                // reading from the local socket pauses in 5 ms steps.
                while (ws.element!!.queueSize() > QUEUE_LIMIT && !done.get()) Thread.sleep(5)
                // send returns false once the socket is closing or failed, which ends the copy
                // loop.
                if (!ws.element!!.send(buf.toByteString(0, n))) break
            }
        } catch (_: IOException) {
            // Локальное подключение закрыто.
        } finally {
            carryAloneEnd(done, ws, local)
        }
    }

    private fun carryAloneEnd(
        done: AtomicBoolean,
        ws: Ref.ObjectRef<WebSocket?>,
        local: Socket,
    ) {
        // Reached from the read loop and from every listener callback; compareAndSet makes the
        // close run once.
        if (done.compareAndSet(false, true)) {
            // The ?. allows for a callback arriving before element is assigned.
            runCatching { ws.element?.close(1000, null) }
            runCatching { local.close() }
        }
    }

    /**
     * Открытая сессия узла или null, если она не открылась за deadlineMs; узел без
     * поддержки mux помечается на WITHOUT_MUX_MS.
     */
    private fun muxFor(
        route: TunnelRoute,
        deadlineMs: Long,
    ): TunnelMux? {
        val key = keyOf(route)
        // узел без mux до истечения отметки не пробуем
        if (withoutMux(route)) return null
        val mux =
            synchronized(muxes) {
                val existing = muxes[key]
                // A session that is closed or stale is replaced under the same lock, so two
                // callers never build two sessions for one key.
                if (existing != null && existing.state != TunnelMux.State.Closed && !existing.stale()) {
                    existing
                } else {
                    muxes[key]?.close()
                    val fresh =
                        TunnelMux(
                            route,
                            getBrokerClient(),
                            timeouts,
                            { gone ->
                                // снимаем только свою запись: закрытая старая сессия не должна
                                // выкинуть уже созданную рядом новую
                                muxes.remove(key, gone)
                            },
                        )
                    muxes[key] = fresh
                    fresh
                }
            }
        if (mux.awaitOpen(deadlineMs)) return mux
        // Only a broker that reports no mux support marks the node; a plain timeout leaves it to
        // retry on the next call.
        if (mux.unsupported) {
            withoutMuxUntil[key] = System.currentTimeMillis() + WITHOUT_MUX_MS
        }
        return null
    }

    /**
     * No mark gives 0, so the node counts as mux-capable.
     */
    private fun withoutMux(route: TunnelRoute): Boolean = (withoutMuxUntil[keyOf(route)] ?: 0L) > System.currentTimeMillis()

    /** Для имён узлов подключается к локальному мосту туннеля вместо самого адреса. */
    private class TunnelAwareSocket : Socket() {
        override fun connect(
            endpoint: SocketAddress,
            timeout: Int,
        ) {
            // hostString gives the name as passed, with no reverse lookup; addresses from the dns
            // above keep the node name here.
            val node = (endpoint as? InetSocketAddress)?.hostString?.let { nodeOf(it) }
            if (node == null) {
                super.connect(endpoint, timeout)
            } else {
                val loopback = InetAddress.getLoopbackAddress()
                val route = byNode(node) ?: throw IOException("Нет пути до компьютера $node")
                // The bridge port is connected with the caller's timeout; an unknown node fails
                // before any socket opens.
                super.connect(InetSocketAddress(loopback, bridge(route, timeout)), timeout)
            }
        }
    }
}
