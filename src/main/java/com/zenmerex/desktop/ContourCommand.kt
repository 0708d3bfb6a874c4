package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Contour CLI — short-lived, headless commands. Each invocation boots its own account container,
 * prints a compact result and exits.
 */
object ContourCommand {

    /**
     * Headless agent run: waits for a machine, spawns a session in the ZenmeRex folder with
     * [agent], sends [text] and returns the reply or an agent error. Short progress lines go
     * through [say].
     */
    internal suspend fun ask(container: DesktopContainer, agent: String, text: String, say: (String) -> Unit): String {
        val client = container.client.value ?: error("no account on this computer")
        // Initial state.
        withTimeout(30_000) { askWait(client) }
        // Phase 0: machine.
        client.refreshAll()
        val machine = withTimeout(60_000) { askMachine(client) }
        // Phase 1: session
        val cwd = DesktopPaths.zenmeRexFolder.apply { mkdirs() }.path
        say("ask: $agent on ${machine.host} in $cwd")
        val sid = client.spawnSession(
            HappierClient.SpawnRequest(machine.id, cwd, agent, null, null, "default", null),
        ) { say("spawn: $it") }
        say("session: $sid")
        client.enqueue(sid, text, Delivery.Send)
        // Phase 2: wait for a reply or an error.
        repeat(120) {
            delay(2_000)
            // Only the latest 40 rows are checked, so older items never count.
            val rows = client.fetchLatestRows(sid, limit = 40)
            val items = ChatNormalizer.normalize(rows)
            // Only the newest agent text counts, and it must have finished streaming. A partial
            // reply keeps the loop polling.
            val reply = items.lastOrNull { it is ChatItem.AgentText } as? ChatItem.AgentText
            if (reply != null && !reply.streaming) return "answer: ${reply.text.take(300)}"
            // An error note wins only when no finished reply was found in the same poll.
            val failed = items.lastOrNull { it is ChatItem.Note && it.kind == ChatItem.Note.Kind.Error } as? ChatItem.Note
            if (failed != null) return "error: ${failed.text.take(300)}"
        }
        return "no answer in 4 minutes (session $sid)"
    }

    /** Resume a previous session (or restart it) and wait up to 60 s for it to come on line. */
    internal suspend fun again(container: DesktopContainer, sid: String, restart: Boolean, say: (String) -> Unit): String {
        val client = container.client.value ?: error("no account on this computer")
        withTimeout(30_000) { againWait(client) }
        client.refreshAll()
        // The start time is taken before the restart or resume call, so the reported seconds
        // include that call.
        val t0 = System.currentTimeMillis()
        if (restart) {
            client.restartSession(sid) { say("restart: $it") }
        } else {
            say("resume: ${client.resumeSession(sid)}")
        }
        // Poll every 2 s, 30 times.
        repeat(30) {
            if (client.refreshSession(sid)?.active == true)
                return "on line after ${(System.currentTimeMillis() - t0) / 1000} s"
            delay(2_000)
        }
        return "not on line 60 s later"
    }

    /** @return process exit code if this is a Contour command; null for a normal desktop launch. */
    fun run(args: Array<String>): Int? {
        fun say(text: String) {
            println(text)
            System.out.flush()
            AppLog.i("Contour", text)
        }

        // The flag is true for setup, and false means a status run.
        val flag = args.contains("--contour-setup")
        if (!flag && args.none { it.startsWith("--contour-") }) return null
        System.setProperty("java.awt.headless", "true") // Contour commands must not open windows.
        val dataDir = DesktopPaths.dataDir
        DesktopLog.init(dataDir, "contour.log")
        val container = DesktopContainer(dataDir, headless = true)
        Runtime.getRuntime().addShutdownHook(Thread { container.shutdown() })
        return runBlocking { ContourCommandRun2(flag, args, container, ::say).run() }
    }
}

/** The account's socket is connected: what each command waits for before it asks anything. */
internal suspend fun askWait(client: HappierClient) { client.connection.first { it == ConnState.Connected } }

internal suspend fun againWait(client: HappierClient) = askWait(client)

internal suspend fun restartNodeBlock(client: HappierClient) = askWait(client)

internal suspend fun askMachine(client: HappierClient) = AskFindMachine(client).find()
