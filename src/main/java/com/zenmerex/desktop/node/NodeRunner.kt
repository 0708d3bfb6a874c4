package com.zenmerex.desktop.node

import com.zenmerex.app.core.net.TunnelEntrance
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.net.Tunnels
import com.zenmerex.app.core.net.hostOf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Держит узел на этом компьютере: запускает и гасит его, свой сервер и агент контура, и пишет их
 * состояние в [NodeStatus].
 *
 * @param host процесс узла.
 * @param scope скоуп, в котором живут запущенные процессы.
 * @param by кто держит узел; попадает в журнал и в статус.
 * @param log журнал владельца.
 * @param owns пишет ли этот экземпляр статус на диск.
 */
class NodeRunner(
    private val host: NodeHost,
    private val scope: CoroutineScope,
    private val by: String,
    private val log: (String) -> Unit = {},
    private val owns: () -> Boolean = { true },
    /** Агент контура узла. */
    val tunnel: NodeTunnelAgent = NodeTunnelAgent(host.root, log = log),
    /** Свой сервер на этом компьютере. */
    val relay: RelayHost = RelayHost(host.root, log = log),
) {
    // This serialises `apply`, `handOver`, `stop` and the restarts. `tick`, `publish` and the
    // state collectors run outside it.
    private val mutex = Mutex()

    init {
        // Любая смена состояния узла или своего сервера сразу уходит в статус.
        scope.launch { host.state.collect { publish() } }
        scope.launch { relay.state.collect { publish() } }
    }

    /** Какие релиз, сервер и маршрут сейчас применены. */
    private data class Applied(
        val inst: NodeHost.Installed,
        val server: String,
        val route: TunnelRoute?,
        /** Адрес своего сервера на этом компьютере, если узел работает с ним. */
        val local: String?,
    )

    private var applied: Applied? = null

    /**
     * Версия, для которой уже пробовали подготовить свой сервер, и время попытки; повтор не раньше
     * чем через [PREPARE_RETRY_MS].
     */
    private var preparing: Pair<String, Long>? = null

    private companion object {
        /** Пауза между попытками подготовки своего сервера. */
        const val PREPARE_RETRY_MS = 60_000L
        /** Таймаут проверки `/health`. */
        const val REACH_TIMEOUT_MS = 10_000L
    }

    private val remote =
        NodeRemote(
            scope,
            link = { NodeRemote.readCliLink(host.cliHome, host.daemonPid) },
            daemon = {
                host.daemonPid?.let { pid ->
                    host.state.value.takeIf { it.phase == NodeHost.Phase.Running }?.let { pid to it.since }
                }
            },
            onLine = { host.connected() == true },
            relayUrl = { getRelayUrl() },
            restart = { reason, polite -> restartNode(reason, polite) },
            handledFile = java.io.File(host.root, "node-restart-handled.txt"),
            log = log,
            updateRoot = host.root,
            version = { host.installed()?.version },
            // Маршрут туннеля только тогда, когда узел не работает со своим сервером.
            tunnelRoute = { applied?.takeIf { it.local == null }?.route },
            restartTunnel = { reason -> restartTunnel(reason) },
            restartDaemon = { reason -> restartDaemon(reason) },
            linkJournal = java.io.File(host.root, "link-watch.json"),
            linkWatched = { applied?.local == null },
            // Сервер узла, если это не адрес в .node.zenmerex.
            publicRelayUrl = { applied?.takeIf { it.local == null }?.server?.takeIf { !hostOf(it).endsWith(".node.zenmerex") } },
        )

    private val entrancePortFile: java.io.File get() = java.io.File(host.root, "tunnel-entrance-port.txt")

    /** Вход туннеля над текущим маршрутом. */
    internal var entrance: TunnelEntrance? = null
        private set

    /** Версия, которую сейчас держит узел или свой сервер. */
    val runningVersion: String? get() = applied?.inst?.version ?: relay.version

    /** Приводит узел к настройкам: запускает, перезапускает или гасит его. */
    suspend fun apply(s: NodeSettings) =
        mutex.withLock {
            val inst = host.installed()
            val local = applyRelay(s, inst)
            applyContour(s, inst)
            val want =
                if (!s.enabled || s.server == null || inst == null) {
                    null
                } else {
                    Applied(inst, s.server, route = if (local != null) null else s.route, local = local)
                }
            // Узел со своим сервером не даёт компьютеру уснуть даже без применённого узла.
            KeepAwake.want(want != null || s.ownRelay, host.root)
            // Ничего не изменилось, и узел, если нужен, работает.
            if (want == applied && (want == null || host.running)) return@withLock
            // Другая версия: гасим сессии старой вместе с её процессами; иначе просто останавливаем.
            applied?.let { old ->
                if (want != null && want.inst.version != old.inst.version) endSessions(old)
                else if (host.running) host.stop(old.inst, old.server)
            }
            if (want == null) {
                closeEntrance()
                applied = null
                publish()
            } else {
                // Маршрут сменился или входа ещё нет: открываем вход заново.
                if (want.route != applied?.route || (entrance == null && want.route != null)) {
                    closeEntrance()
                    entrance =
                        want.route?.let { route ->
                            TunnelEntrance(route, preferredPort = entrancePort(), log = log).also { saveEntrancePort(it.port) }
                        }
                }
                // Свой сервер важнее входа туннеля.
                host.apiServer = want.local ?: entrance?.url
                log("node: $by runs ${want.inst.version} for ${want.server}${if (want.local != null) " on this computer's relay" else if (want.route != null) " through the tunnel" else ""}")
                host.start(scope, want.inst, want.server)
                applied = want
                publish()
            }
        }

    /**
     * Свой сервер: готовит и запускает его, когда он включён и есть в этой сборке. Возвращает адрес
     * своего сервера, если узел работает именно с ним.
     */
    private suspend fun applyRelay(
        s: NodeSettings,
        inst: NodeHost.Installed?,
    ): String? {
        val cfg = relay.config()
        // If the relay is turned off, missing from the config or missing from the release, it is
        // stopped and the node does not use it.
        if (!s.ownRelay || cfg == null || inst == null || !relay.has(inst)) {
            relayServes = false
            if (relay.running) relay.stop()
            return null
        }
        // Ending the node sessions comes before stopping the server. Clearing `applied` makes
        // `apply` see `want != applied` afterwards, so the node is started again against the new
        // server.
        if (relay.running && relay.version != inst.version) {
            // Сервер другой версии: сначала гасим сессии узла, затем сам сервер.
            applied?.let { endSessions(it) }
            applied = null
            relay.stop()
        }
        if (!relay.running) {
            val key = inst.version
            // Retries are held back only for the same version within the pause. For example, if
            // preparing 1.4 fails at t=0, an apply at t=30s skips it and one at t=61s tries again.
            // A different version is tried at once because the key no longer matches.
            val cooling = preparing?.let { it.first == key && System.currentTimeMillis() - it.second <= PREPARE_RETRY_MS } == true
            if (!cooling) {
                val prepared = runCatching { relay.prepare(inst) }
                prepared.exceptionOrNull()?.let { log("relay: could not copy the database before ${inst.version}: ${it.message}") }
                val ready = prepared.isSuccess
                // A success clears the record, so a later stop and start prepares again without
                // waiting. A failure records the version and the time of the attempt.
                preparing = if (ready) null else key to System.currentTimeMillis()
                if (ready) {
                    relay.start(scope, inst)
                    if (!relay.awaitHealthy()) log("relay: ${inst.version} does not answer yet")
                }
            }
        }
        // Узел работает со своим сервером, только если настройки указывают на его публичный адрес.
        relayServes = s.server == cfg.publicUrl
        return if (relayServes) cfg.url else null
    }

    /** Релиз и контур, под которые сейчас запущен агент контура. */
    private var contourApplied: Pair<NodeHost.Installed, NodeContour>? = null

    /** Версия, о нехватке агента контура в которой уже написали в журнал. */
    private var unsupportedSaid: String? = null

    /** Работает ли узел со своим сервером на этом компьютере. */
    @Volatile private var relayServes = false

    /** Передача фоновому сервису отложена до выхода из приложения. */
    private var handoverDeferred = false

    /** Агент контура под применённый релиз. */
    private suspend fun applyContour(
        s: NodeSettings,
        inst: NodeHost.Installed?,
    ) {
        val contour = s.contour
        var want = if (!s.enabled || contour == null || inst == null) null else inst to contour
        // Релиз без агента контура: узел работает без контура, в журнал пишем один раз.
        if (want != null && !tunnel.supported(want.first)) {
            // The message is logged once per version, not on every apply.
            if (unsupportedSaid != want.first.version) {
                log("node: ${want.first.version} has no contour agent; the node runs without its contour")
            }
            unsupportedSaid = want.first.version
            want = null
        }
        if (want == contourApplied && (want == null || tunnel.running)) return
        // This stops the agent if anything was applied or it is still running, even when nothing
        // is wanted now.
        if (contourApplied != null || tunnel.running) tunnel.stop()
        contourApplied = want
        if (want != null) {
            log("node: $by runs the tunnel agent of ${want.first.version} for ${want.second.broker}")
            tunnel.start(scope, want.first, want.second)
        }
    }

    /**
     * Передаёт узел фоновому сервису. Пока приложение само держит вход туннеля, контур или свой
     * сервер, передача откладывается. Возвращает, состоялась ли передача.
     */
    suspend fun handOver(): Boolean =
        mutex.withLock {
            // Any of the app-held services blocks the handover. The message is logged once until
            // `release` resets the flag.
            if (entrance != null || tunnel.running || relay.running || contourApplied != null) {
                if (!handoverDeferred) {
                    log("node: handing over to the service is deferred until app exit because the app serves the tunnel or local relay")
                }
                handoverDeferred = true
                false
            } else {
                release(handOver = true)
                true
            }
        }

    /** Полная остановка без передачи фоновому сервису. */
    suspend fun stop() = mutex.withLock { release(handOver = false) }

    private suspend fun release(handOver: Boolean) {
        // This clears the deferral, so the next deferred handover logs again.
        handoverDeferred = false
        KeepAwake.want(false, host.root)
        // On handover, the node process is not stopped here but passed to `host.handOver`.
        // Otherwise, only an applied node is stopped.
        if (handOver) host.handOver() else applied?.let { host.stop(it.inst, it.server) }
        applied = null
        closeEntrance()
        if (contourApplied != null || tunnel.running) tunnel.stop()
        contourApplied = null
        if (relay.running) relay.stop()
        publish()
    }

    /** В сети ли узел; если он работает со своим сервером, учитывается и его состояние. */
    fun onLine(): Boolean? {
        // Without the local relay, only the node's own connection state counts.
        if (!relayServes) return host.connected()
        // Свой сервер запущен, но ещё не работает.
        if (relay.running && relay.state.value.phase != RelayHost.Phase.Running) return false
        // Узел не применён, а свой сервер работает.
        if (applied == null && relay.running) return true
        return host.connected()
    }

    /** Есть ли на узле отвечающие сессии; `null`, если узел не ответил. */
    suspend fun sessionsBusy(): Boolean? {
        // With no applied node, this returns false and clears the list. If the node does not
        // answer, the list is cleared but null is returned.
        val cur = applied ?: return false.also { lastAnswering = emptyList() }
        val who = host.answeringSessions(cur.inst, cur.server)
        lastAnswering = who ?: emptyList()
        return who?.isNotEmpty()
    }

    /** Сессии из последнего ответа узла. */
    @Volatile private var lastAnswering: List<String> = emptyList()

    /** Непустые имена сессий из последнего ответа узла. */
    fun sessionsAnswering(): List<String> = lastAnswering.filter { it.isNotEmpty() }

    /** Подпись загруженных модулей в каталоге CLI. */
    suspend fun moduleDownloads(): Long? = ModuleDownloads.signature(host.cliHome)

    /** Почему релиз не подходит этому компьютеру, или `null`, если подходит. */
    fun fits(inst: NodeHost.Installed): String? =
        if (relay.config() != null && !relay.has(inst)) "в этой сборке нет сервера, а на этом компьютере свой сервер" else null

    /** Адрес сервера, с которым сейчас работает узел. */
    fun getRelayUrl(): String? = applied?.let { it.local ?: host.apiServer ?: it.server }

    /** Отвечает ли сервер узла на `/health`; `null`, если узел не применён. */
    suspend fun relayReachable(): Boolean? {
        val url = getRelayUrl() ?: return null
        return try {
            // Any status below 500 counts as reachable, including 4xx answers.
            NodeRemote.Http.Default.call("GET", url.trimEnd('/') + "/health", emptyMap(), null, REACH_TIMEOUT_MS)
                    .first.toInt() < 500
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** Гасит узел старой версии вместе с оставшимися процессами узла. */
    private suspend fun endSessions(old: Applied) {
        if (host.running) host.stop(old.inst, old.server, endSessions = true)
        withContext(Dispatchers.IO) {
            // The relay and tunnel agent processes are excluded, so they survive the cleanup.
            host.endNodeProcesses(setOfNotNull(relay.pid, tunnel.pid))
        }
    }

    /**
     * Перезапускает узел.
     *
     * @return сколько процессов узла пришлось завершить, или `null`, если узел не применён.
     */
    suspend fun restartNode(
        reason: String,
        polite: Boolean,
    ): Int? =
        mutex.withLock {
            val cur = applied ?: return@withLock null
            log("node: restarting the node ($reason)")
            host.stop(cur.inst, cur.server, endSessions = true, polite = polite)
            // The count of processes that had to be killed is what `restartNode` returns.
            val carried = withContext(Dispatchers.IO) { host.endNodeProcesses(setOfNotNull(relay.pid, tunnel.pid)) }
            host.start(scope, cur.inst, cur.server)
            publish()
            carried
        }

    /**
     * Сбрасывает туннели, если узел работает через вход туннеля.
     *
     * @return был ли сброс.
     */
    suspend fun restartTunnel(reason: String): Boolean =
        mutex.withLock {
            val cur = applied
            // The reset happens only when the node goes through an open tunnel entrance and not
            // through the local relay.
            val known = cur != null && cur.route != null && cur.local == null && entrance != null
            if (!known) {
                false
            } else {
                log("node: restarting the tunnel ($reason)")
                Tunnels.reset()
                true
            }
        }

    /** Перезапускает демон узла, не трогая остальные процессы. */
    suspend fun restartDaemon(reason: String) =
        mutex.withLock {
            val cur = applied ?: return@withLock
            log("node: restarting the daemon ($reason)")
            host.stop(cur.inst, cur.server)
            host.start(scope, cur.inst, cur.server)
            publish()
        }

    /** Периодическая работа: наблюдение за применённым узлом и ежедневный снимок своего сервера. */
    suspend fun tick() {
        // Remote watching runs only while a node is applied. The snapshot runs only when the relay
        // runs the installed version.
        if (applied != null) remote.tick()
        val installed = host.installed() ?: return
        if (relay.running && relay.version == installed.version) relay.dailySnapshot(installed)
    }

    private fun entrancePort(): Int =
        runCatching { entrancePortFile.readText().trim().toInt() }.getOrDefault(0)

    private fun saveEntrancePort(port: Int) {
        runCatching {
            // The file is written only when the port differs from the stored one.
            if (entrancePort() != port) entrancePortFile.writeText(port.toString())
        }.onFailure { log("node: could not keep the tunnel entrance port: ${it.message}") }
    }

    private fun closeEntrance() {
        entrance?.close()
        entrance = null
        host.apiServer = null
    }

    internal fun publish() {
        // Статус на диск пишет только владелец.
        if (!owns()) return
        // Failures to write the status are ignored, so a disk error does not break `apply` or
        // `release`.
        runCatching {
            NodeStatus.write(
                host.root,
                NodeStatus(
                    host.state.value,
                    applied?.inst?.version ?: relay.version,
                    by,
                    System.currentTimeMillis(),
                    relay.state.value,
                ),
            )
        }
    }

    /** Переписывает статус на диске. */
    fun heartbeat() = publish()
}
