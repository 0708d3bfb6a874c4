/*
 * Runs the desktop app's contour commands as separate JVM processes and reads their printed
 * output, so each test goes through main as a user would. All processes share one temp data
 * folder, passed through ZENMEREX_DATA_DIR. Every test first calls setUp, which packs the node zip
 * with pack.sh and runs --contour-setup. The top-level main below is launched the same way by one
 * test, to check that the container's shutdown keeps the node off.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeServiceMain
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The contour commands and the node service, each started through `main` with
 * a data folder of its own, against the stand-in node of `stubs/node` (its zip made by pack.sh).
 */
class ContourCommandsTest {
    /**
     * Walks up from the working directory to the first folder that holds stubs/node/pack.sh. first
     * throws if there is none, so the tests must run inside the project tree.
     */
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "stubs/node/pack.sh").isFile }
    /**
     * One data folder per test instance. The child processes find it through the environment, not
     * through their arguments.
     */
    private val data = Files.createTempDirectory("zenmerex-contour").toFile()

    /**
     * Starts the same java binary with the test's own classpath, so the child sees both the app
     * and this file's main. stderr is merged into stdout, so one stream holds all the output.
     */
    private fun start(vararg args: String, main: String = "com.zenmerex.desktop.MainKt"): Process =
        ProcessBuilder(
            listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
                main) + args,
        ).directory(root).redirectErrorStream(true).apply {
            environment()["ZENMEREX_DATA_DIR"] = data.path
            environment()["ZENMEREX_PROBE_HOST"] = "127.0.0.1"
        }.start()

    private fun run(vararg args: String, main: String = "com.zenmerex.desktop.MainKt"): String {
        val p = start(*args, main = main)
        // Reading all the output before waitFor keeps the child from blocking on a full pipe;
        // readText returns only once the process closes its output.
        val out = p.inputStream.bufferedReader().readText()
        // The process gets five minutes to exit. Only its output is checked, never its exit code.
        assertTrue(p.waitFor(5, TimeUnit.MINUTES))
        return out
    }

    private fun setUp() {
        val zip = File(data, "node.zip")
        val pack = ProcessBuilder("sh", "stubs/node/pack.sh", zip.path).directory(root).inheritIO().start()
        // pack.sh must exit with 0 within two minutes; its output goes straight to the test's own
        // console.
        assertTrue(pack.waitFor(2, TimeUnit.MINUTES) && pack.exitValue() == 0)
        // The setup output must show an https account address and a Running relay.
        val out = run("--contour-setup", "--node-zip", zip.path)
        assertContains(out, "account: https://")
        assertContains(out, "relay: Running")
    }

    @Test
    fun setUpThenAskAnAgentAndRestartTheNodeFromAnotherRun() {
        setUp()
        val asked = run("--contour-ask", "hello there")
        // The ask's answer echoes the prompt word for word.
        assertContains(asked, "node: 0.0.1-w1 (run by app), daemon Running, on line: true")
        assertContains(asked, "ask: answer: You said: hello there")
        assertContains(run("--contour-restart-node"), "restart-node: done")
    }

    @Test
    fun noNodeIsStartedAgainAfterShutdown() {
        setUp()
        // Runs the main below in a fresh process instead of the app's entry point.
        assertContains(run(main = "com.zenmerex.desktop.ContourCommandsTestKt"), "after shutdown: Off")
    }

    @Test
    fun theNodeServiceRunsTheSetUpNodeHeadless() {
        setUp()
        // The service is started in the background, not waited on, and destroyed in finally.
        val service = start(NodeServiceMain.ARG)
        try {
            val log = File(data, "node/logs/service.log")
            val end = System.currentTimeMillis() + 60_000
            // Polls the service log every half second for up to 60 s. A log file that does not
            // exist yet reads as empty.
            while (System.currentTimeMillis() < end && !log.readTextOrEmpty().contains("node: daemon 0.0.1-w1 started")) Thread.sleep(500)
            assertContains(log.readTextOrEmpty(), "node: service runs 0.0.1-w1")
            assertContains(log.readTextOrEmpty(), "node: daemon 0.0.1-w1 started")
        } finally {
            service.destroy()
            service.waitFor(30, TimeUnit.SECONDS)
        }
    }

    @Test
    fun aPhoneJoinsThroughThePrintedLinkAndIsApproved() {
        setUp()
        val pairing = start("--contour-pair-phone", "--auto-approve", "--stay")
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread copies each output line into a queue, so next can wait with a timeout
        // while the process keeps running.
        thread(isDaemon = true) { pairing.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        // Skips lines until one starts with prefix. If no line arrives within two minutes,
        // assertNotNull fails with the prefix in its message.
        fun next(prefix: String): String {
            while (true) {
                val line = assertNotNull(lines.poll(2, TimeUnit.MINUTES), "no «$prefix» line")
                if (line.startsWith(prefix)) return line
            }
        }
        try {
            // The phone reaches this computer's server on its local address (the tunnel's far end).
            val relay = next("server: ").removePrefix("server: ").substringBefore(" ")
            val invite = assertNotNull(ContourPairing.parse(next("pair: link ").removePrefix("pair: link ")))
            // The target combines the printed relay address with the invite's id, secret and
            // expiry.
            val target = object : ContourPairing.Target {
                override val serverUrl = relay
                override val pairId = invite.pairId
                override val secret = invite.secret
                override val expiresAt = invite.expiresAt
            }
            val phone = ContourPairing.Join(target, "Test phone")
            runBlocking {
                // request returns a code that the pairing process must print in its «asks» line.
                // With --auto-approve the process then approves the phone, which await must see
                // within 60 s.
                val code = phone.request()
                assertContains(next("pair: «Test phone» asks"), code)
                assertNotNull(phone.await(timeoutMs = 60_000))
            }
            next("pair: approved")
        } finally {
            pairing.destroy()
            pairing.waitFor(30, TimeUnit.SECONDS)
        }
    }

    private fun File.readTextOrEmpty() = if (isFile) readText() else ""
}

/** The app's container runs the set-up node, shuts down, and says the node's phase after two reconcile rounds (3 s each). */
fun main() {
    // The child process runs without a window system.
    System.setProperty("java.awt.headless", "true")
    val container = DesktopContainer(DesktopPaths.dataDir, headless = true)
    // Waits up to two minutes for the node to reach Running before shutting down.
    runBlocking { withTimeout(120_000) { container.node.state.first { it.phase == NodeHost.Phase.Running } } }
    container.shutdown()
    // Seven seconds covers two reconcile rounds of 3 s each, so a node started again by the
    // container would show in the phase printed next.
    Thread.sleep(7_000)
    println("after shutdown: ${container.node.state.value.phase}")
    container.shutdown()
    // exitProcess(0) ends the JVM even if non-daemon threads are still running.
    exitProcess(0)
}
