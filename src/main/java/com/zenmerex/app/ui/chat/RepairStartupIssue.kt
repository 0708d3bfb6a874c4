/*
 * Repairs a chat's startup issue on its computer, then resumes the session, raising an error when
 * the repair cannot finish. Cage issues run cage setup and need a Ready state, Copy issues ask the
 * machine by RPC to repair its subscription copy, and Other issues return without resuming.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MachineCage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StartupIssue
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.runCageSetup

/** Repairs [issue] on [session]'s own computer, then brings its engine to life. */
internal suspend fun repairStartupIssue(client: HappierClient, session: SessionInfo, issue: StartupIssue) {
    // With no machine id there is no computer to run the repair on.
    val machine = session.machineId ?: error("Неизвестен компьютер чата")
    when (issue) {
        StartupIssue.Cage -> {
            val status = runCageSetup(client, machine, {})
            if (status.state != MachineCage.State.Ready) {
                error(MachineCage.text(status))
            }
        }
        // A failed copy repair is not fatal yet: a resume is tried first, and only an error titled
        // as this issue leads to the retry.
        StartupIssue.Copy -> if (!repairCopy(client, machine, session)) {
            // A start failing with the issue's own title gets one more repair attempt.
            try {
                client.resumeSession(session.id)
                return
            } catch (e: IllegalStateException) {
                if (e.message != issue.title) throw e
                if (!repairCopy(client = client, machine = machine, session = session)) {
                    error("Не удалось восстановить рабочую копию подписки")
                }
            }
        }
        StartupIssue.Other -> return
    }
    client.resumeSession(session.id)
}

private suspend fun repairCopy(client: HappierClient, machine: String, session: SessionInfo): Boolean {
    val forwarded = jsonOf("sessionId" to session.id)
    // A missing or false repaired flag counts as not repaired.
    return client.machineRpc(machine, "zenmerex.subscription.copy.repair", forwarded)["repaired"].getBool() == true
}
