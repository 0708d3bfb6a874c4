package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.desktop.node.RelayHost
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Body of `ContourCommand.run`: sets the contour up when asked, reports what
 * the server, node, relay and tunnel look like, then runs the checks named on
 * the command line. Returns 0 on success and 1 on failure.
 */
internal class ContourCommandRun2(
    private val setup: Boolean,
    private val args: Array<String>,
    private val container: DesktopContainer,
    private val say: (String) -> Unit,
) {
    suspend fun run(): Int = try {
        if (setup) {
            // Install a node from a zip given on the command line.
            args.indexOf("--node-zip").takeIf { it >= 0 }?.let { i ->
                val zip = File(args.getOrNull(i + 1) ?: error("--node-zip <file>"))
                say("node: installing ${zip.name}")
                val node = container.installNode(zip)
                say("node: ${node.version} installed")
            }
            val result = container.setUpContour { p ->
                say("${p.step}: ${p.text}${p.percent?.let { " · $it%" } ?: ""}")
            }
            container.contourSetupOpen.value = false
            say("account: ${result.publicUrl} (${if (result.newSecret != null) "new" else "signed in again"})")
        }

        // Wait up to 90 s for the node to come on line. After the first 10 s
        // keep waiting only while the relay is still starting or the node runs.
        for (i in 0 until 90) {
            // A null answer from connected() counts as not on line.
            if (container.node.connected() == true) break
            // True when a relay is configured but not yet Running.
            val relayUp = container.relay.config() != null &&
                container.relay.state.value.phase != RelayHost.Phase.Running
            if (!relayUp && !container.node.running && i > 10) break
            delay(1000)
        }

        val cfg = container.relay.config()
        say("server: ${cfg?.let { "${it.url} → ${it.publicUrl}" } ?: "not set up"}; answers: ${container.relay.healthy(cfg)}")
        val node = container.nodeView.value
        say(
            "node: ${node.version ?: "not installed"} (run by ${node.by ?: "nobody"}), " +
                "daemon ${node.state.phase}, on line: ${container.node.connected()}",
        )
        val relay = container.relay.state.value
        say("relay: ${relay.phase} ${relay.message.orEmpty()}")
        val tunnel = container.tunnelState.value
        say("tunnel: ${tunnel.phase} ${tunnel.message.orEmpty()}")

        // Send one message to an agent and print what comes back.
        args.indexOf("--contour-ask").takeIf { it >= 0 }?.let { i ->
            val text = args.getOrNull(i + 1)?.takeIf { !it.startsWith("--") }
                ?: error("--contour-ask <text>")
            // Falls back to "claude" when --agent is absent or has no value after it.
            val flavor = args.indexOf("--agent").takeIf { it >= 0 }?.let { a -> args.getOrNull(a + 1) }
                ?: "claude"
            say("ask: ${ContourCommand.ask(container, flavor, text) { say(it) }}")
        }

        // Pair one phone with this computer as its server.
        if ("--contour-pair-phone" in args) {
            val offer = container.phoneOffer()
                ?: error("this computer is not its own server, or its node's tunnel identity is not there yet")
            val invite = offer.start()
            // The link goes straight to stdout and is flushed, so whoever reads the output has it
            // before the wait below.
            println("pair: link ${invite.link()}")
            System.out.flush()
            // Whole seconds left, truncated: 120_900 ms gives 120 s.
            say("pair: a QR for one phone, valid ${(invite.expiresAt - System.currentTimeMillis()) / 1000} s")
            // A request is approved with --auto-approve or when its code matches
            // --approve-code; any other request is declined.
            val auto = "--auto-approve" in args
            val approveCode = args.indexOf("--approve-code").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            var settled = false
            // Polling goes on 5 s past the invite's expiry, checking every 1.5 s while the status
            // is Waiting.
            while (!settled && System.currentTimeMillis() < invite.expiresAt + 5_000) {
                when (val s = offer.status(invite)) {
                    is ContourPairing.Status.Requested -> {
                        say("pair: «${s.deviceLabel}» asks, code ${s.confirmCode}")
                        // If --approve-code is the last argument, approveCode is null and only
                        // --auto-approve can approve.
                        if (auto || s.confirmCode == approveCode) {
                            offer.approve(invite, s)
                            say("pair: approved")
                        } else {
                            offer.cancel(invite)
                            say("pair: declined")
                        }
                        // The first request ends pairing whether it was approved or declined, so
                        // one run pairs at most one phone.
                        settled = true
                    }
                    is ContourPairing.Status.Approved -> {
                        say("pair: «${s.label}» joined")
                        settled = true
                    }
                    ContourPairing.Status.Gone -> {
                        say("pair: gone")
                        settled = true
                    }
                    ContourPairing.Status.Waiting -> delay(1_500)
                }
            }
            if (!settled) say("pair: no phone came")
        }

        // Ask the account's first machine that is not revoked to restart its
        // node, and report how long it took.
        if ("--contour-restart-node" in args) {
            val client = container.client.value ?: error("no account on this computer")
            // A timeout throws TimeoutCancellationException, which the catch below also takes, so
            // the command reports failure and returns 1.
            withTimeout(30_000) { restartNodeBlock(client) }
            client.refreshAll()
            val machine = client.machines.value.values.firstOrNull { !it.revoked }
                ?: error("no machine in the account")
            val from = System.currentTimeMillis()
            val ok = client.restartNode(machine.id, "консоль ${machine.host}") { say("restart-node: $it") }
            say("restart-node: ${if (ok) "done" else "failed"} after ${(System.currentTimeMillis() - from) / 1_000} s")
        }

        // When both flags are given, resume runs before restart.
        for ((flag, revive) in listOf("--contour-resume" to false, "--contour-restart" to true)) {
            args.indexOf(flag).takeIf { it >= 0 }?.let { i ->
                val id = args.getOrNull(i + 1)?.takeIf { !it.startsWith("--") }
                    ?: error("$flag <session>")
                say("${flag.removePrefix("--contour-")}: ${ContourCommand.again(container, id, revive) { say(it) }}")
            }
        }

        if ("--stay" in args) {
            say("staying: the node runs until this process ends")
            // This never returns normally; cancelling it lands in the catch and gives 1.
            while (true) delay(60_000)
        }
        0
    } catch (e: Exception) {
        say("failed: ${e.message ?: e.javaClass.simpleName}")
        AppLog.w("Contour", "failed", e)
        1
    }
}
