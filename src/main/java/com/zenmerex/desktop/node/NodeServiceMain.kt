package com.zenmerex.desktop.node

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.DesktopLog
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.SystemTrust
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.system.exitProcess

/**
 * The background node service: the same application started with [ARG].
 *
 * While it holds the node lock it applies the node settings, keeps the relay
 * copy ticking and updates the node. It exits when another service already
 * owns the node or when a newer copy asks to take over.
 */
object NodeServiceMain {

  const val ARG = "--node-service"

  /**
   * A restart request or a released node lock is noticed within about this long.
   */
  private const val TICK_MS = 5_000L

  /**
   * Handles the administrative arguments of the node service. Returns the exit
   * code, or null when the arguments are not for this.
   */
  fun adminCommand(args: Array<String>): Int? {
    // Prepares the copy of the node and starts the registered service.
    if (args.contains("--prepare-node-service")) {
      // This path writes no service log, so errors go only to stderr as exit code 1.
      return try {
        NodeServiceTask.prepareCopy(DesktopPaths.nodeDir)
        NodeServiceTask.startRegistered()
        0
      } catch (t: Throwable) {
        System.err.println(t.message)
        1
      }
    }
    val install = args.contains("--install-node-service")
    val uninstall = args.contains("--uninstall-node-service")
    // Returning null lets the caller treat the arguments as a normal start.
    if (!install && !uninstall) return null

    System.setProperty("java.awt.headless", "true")
    val dir = DesktopPaths.nodeDir
    DesktopLog.init(dir, "service.log")
    return try {
      if (install) NodeServiceTask.install(dir) else NodeServiceTask.uninstall(dir)
      println(if (install) "installed" else "uninstalled")
      0
    } catch (t: Throwable) {
      System.err.println(t.message)
      AppLog.w("NodeService", "admin command failed", t)
      1
    }
  }

  fun run() {
    System.setProperty("java.awt.headless", "true")
    val dir = DesktopPaths.nodeDir
    DesktopLog.init(dir, "service.log")
    AppLog.i("NodeService", "start ${PlatformInfo.versionName}, pid ${ProcessHandle.current().pid()}")

    // Only one background service may own the node.
    val serviceLock = NodeLock(dir, "service.lock")
    if (!serviceLock.tryAcquire()) {
      AppLog.i("NodeService", "another background service owns this node")
      return
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The system trust is installed in the background while the loop starts.
    val trust = scope.async(Dispatchers.IO) {
      val started = System.nanoTime()
      SystemTrust.install(dir) { AppLog.i("NodeService", it) }
      AppLog.i("NodeService", "system trust ready in ${(System.nanoTime() - started) / 1_000_000} ms")
    }
    val host = NodeHost(dir, log = { AppLog.i("Node", it) },
      cliHome = DesktopPaths.cliHome, workHome = DesktopPaths.workHome)
    // The node lock: the service only works on the node while it holds it.
    val lock = NodeLock(dir)
    val runner = NodeRunner(host, scope, "service", log = { AppLog.i("NodeService", it) },
      owns = { lock.held })
    val updater = NodeUpdater(
      host, scope, log = { AppLog.i("NodeService", it) },
      onLine = runner::onLine,
      running = { runner.runningVersion },
      onWorks = runner.relay::accept,
      fits = runner::fits,
      busy = { runner.sessionsBusy() != false },
      answering = { runner.sessionsAnswering() },
      downloads = runner::moduleDownloads,
      reachable = runner::relayReachable,
      ownServer = { runner.relay.config() != null },
    )
    // The hook stops the runner before releasing the node lock and then the service lock, so no
    // other service can take over the node while this runner still works on it.
    val stopping = Thread {
      // Stopping is capped at 15 seconds so a stuck stop cannot hold the process open; the locks
      // are released below whether or not it finished.
      runBlocking { withTimeoutOrNull(15_000) { runner.stop() } }
      lock.release()
      serviceLock.release()
      AppLog.i("NodeService", "stopped")
    }
    Runtime.getRuntime().addShutdownHook(stopping)
    runBlocking {
      // This only keeps the "acquired" message to a single log line.
      var holding = false
      while (true) {
        // The beat is written on every turn, even when another process holds the node lock.
        NodeServiceTask.beat(dir)
        if (NodeServiceTask.takeRestartRequest(dir)) {
          AppLog.i("NodeService", "a newer copy is ready: leaving for it")
          break
        }
        // Nothing is done in this turn while someone else holds the node lock.
        if (lock.tryAcquire()) {
          val settings = NodeSettings.read(dir) ?: NodeSettings()
          // A route needs the system trust, so wait for it first.
          if (settings.route == null || trust.isCompleted) {
            if (!holding) {
              holding = true
              AppLog.i("NodeService", "node lock acquired, applying settings")
            }
            runCatching { runner.apply(settings) }
              .onFailure { AppLog.w("NodeService", "could not apply the settings", it) }

            runner.heartbeat()
            if ((settings.enabled || settings.ownRelay) && trust.isCompleted) {
              // Completion was checked just above, so this does not wait.
              runCatching { trust.await() }
                .onFailure { AppLog.w("NodeService", "system trust", it) }
              runCatching { updater.tick() }
                .onFailure { AppLog.w("NodeService", "node update", it) }
              runCatching { runner.tick() }
                .onFailure { AppLog.w("NodeService", "relay copy", it) }
            }
          }
        }
        delay(TICK_MS)
      }
    }
    // Reached only after a restart request. Exiting runs the shutdown hook above, which stops the
    // runner and frees both locks for the newer copy.
    exitProcess(0)
  }
}
