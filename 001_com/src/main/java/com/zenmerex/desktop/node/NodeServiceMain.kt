package com.zenmerex.desktop.node

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.DesktopLog
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.SystemTrust
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.system.exitProcess

/**
 * The node running as a headless service. It shares its directory and lock
 * file with any other copy: whichever holds the lock runs and the other
 * waits, so two nodes never answer as one.
 */
object NodeServiceMain {
    /** The argument that starts the service. */
    const val ARG = "--node-service"

    /** How often the loop looks at the lock and the settings. */
    private const val TICK_MS = 5 * 1000L

    /**
     * The exit code when `args` ask to install or uninstall the service task;
     * null otherwise.
     */
    fun adminCommand(args: Array<String>): Int? {
        val install = args.contains("--install-node-service")
        val uninstall = args.contains("--uninstall-node-service")
        // Null tells the caller these arguments are not an admin command.
        if (!install && !uninstall) return null
        System.setProperty("java.awt.headless", "true")
        val dir = DesktopPaths.nodeDir
        DesktopLog.init(dir, "service.log")
        // Exit code 0 on success; 1 on failure, with the message on stderr.
        return runCatching { if (install) NodeServiceTask.install(dir) else NodeServiceTask.uninstall(dir) }
            .fold(
                onSuccess = {
                    println(if (install) "installed" else "uninstalled")
                    0
                },
                onFailure = {
                    System.err.println(it.message)
                    AppLog.w("NodeService", "admin command failed", it)
                    1
                },
            )
    }

    fun run() {
        System.setProperty("java.awt.headless", "true")
        val dir = DesktopPaths.nodeDir
        DesktopLog.init(dir, "service.log")
        AppLog.i("NodeService", "start ${PlatformInfo.versionName}, pid ${ProcessHandle.current().pid()}")
        SystemTrust.install(dir) { AppLog.i("NodeService", it) }

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val host = NodeHost(
            dir,
            log = { AppLog.i("Node", it) },
            cliHome = DesktopPaths.cliHome,
            workHome = DesktopPaths.workHome,
        )
        val lock = NodeLock(dir)
        val runner = NodeRunner(host, scope, instance = "service", log = { AppLog.i("NodeService", it) }, isActive = { lock.held })
        val updater = NodeUpdater(
            host,
            scope,
            log = { AppLog.i("NodeService", it) },
            announce = runner::onLine,
            runningVersion = { runner.runningVersion },
            pushTo = runner.relay::accept,
            fits = runner::fits,
            sessionsBusy = runner::sessionsBusy,
            idle = { runner.sessionsAnswering() },
            artifacts = runner::moduleDownloads,
            publish = runner::relayReachable,
            paired = { runner.relay.config() != null },
        )

        // Give what is in progress a moment to stop before the process ends.
        val stopping = Thread {
            runBlocking {
                // Stopping is capped at 15 seconds so a stuck stop cannot hold the process open;
                // the lock is released below whether or not it finished.
                withTimeoutOrNull(15_000) { runner.stop() }
            }
            // Released only after the runner has stopped, so a waiting copy cannot take over while
            // this one still answers.
            lock.release()
            AppLog.i("NodeService", "stopped")
        }
        Runtime.getRuntime().addShutdownHook(stopping)

        runBlocking {
            while (true) {
                // Before anything else, and whether or not this copy holds
                // the lock.
                NodeServiceTask.beat(dir)
                // Breaking leads to exitProcess below, which runs the shutdown hook, so the runner
                // stops and the lock is freed before the newer copy takes it.
                if (NodeServiceTask.takeRestartRequest(dir)) {
                    AppLog.i("NodeService", "a newer copy is ready: leaving for it")
                    break
                }
                // Only whoever holds the lock runs; otherwise this one does
                // nothing but wait for it to leave.
                if (lock.tryAcquire()) {
                    // With no readable settings the defaults apply.
                    val settings = NodeSettings.read(dir) ?: NodeSettings()
                    // A failed apply is only logged, so the heartbeat and the rest of the loop
                    // still run.
                    runCatching { runner.apply(settings) }
                        .onFailure { AppLog.w("NodeService", "could not apply the settings", it) }
                    runner.heartbeat()
                    // Only with something to do: a node that is off and not
                    // relaying neither updates nor ticks.
                    if (settings.enabled || settings.ownRelay) {
                        // Each tick is caught on its own, so a failed update never skips the relay
                        // copy.
                        runCatching { updater.tick() }.onFailure { AppLog.w("NodeService", "node update", it) }
                        runCatching { runner.tick() }.onFailure { AppLog.w("NodeService", "relay copy", it) }
                    }
                }
                // The same 5-second wait follows every pass, held lock or not, so a waiting copy
                // retries the lock every tick.
                delay(TICK_MS)
            }
        }
        // End the process once the loop has left.
        exitProcess(0)
    }
}
