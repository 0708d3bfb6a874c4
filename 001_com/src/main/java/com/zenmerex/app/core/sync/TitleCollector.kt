package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

private class TitleCollector(
    private val scope: CoroutineScope,
    private val titles: AssistantTitles,
) : FlowCollector<Pair<Map<String, SessionInfo>, JsonObject?>> {
    override suspend fun emit(pair: Pair<Map<String, SessionInfo>, JsonObject?>) {
        val (sessions, s) = pair
        s ?: return
        // migrate the stored names and roles when they are out of date
        if (Assistants.migrateNameRoles(s, sessions.values) != s) {
            try {
                titles.client.updateAccountSettings {
                    // merge over the current value, not the one read above
                    Assistants.migrateNameRoles(it, titles.client.sessions.value.values)
                }
            } catch (e: Throwable) {
                // Only logged; the settings stay stale, so the next emission tries the migration
                // again.
                AppLog.w("AssistantTitles", "name and role transition", e)
            }
            // nothing more in this turn
            return
        }
        // add the sections for each assistant whose machine is active
        Assistants.list(sessions.values, s).forEach { a ->
            val key = Assistants.avatarKey(a.session) ?: return@forEach
            val machine = titles.client.machines.value[a.session.machineId]
            if (machine == null || !machine.active) return@forEach
            val due = AssistantTitles.due(s, a, key, machine) ?: return@forEach
            // The tag keeps a second section job from starting for the same assistant while one
            // runs; add returns false if present.
            if (!titles.migrating.add(due.tag)) return@forEach
            scope.launch {
                var complete = false
                try {
                    while (!AssistantTitles.addSections(
                            titles.client, a, key, due.rework, due.workFolder
                        ).also { complete = it }
                    ) {
                        // no attempt limit: retried every minute while the machine stays up
                        val up = titles.client.machines.value[a.session.machineId]?.active == true
                        // Gives up once the machine is gone or inactive; finally then releases the
                        // tag.
                        if (!up) return@launch
                        delay(60_000)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the job ends instead of being logged as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    AppLog.w("AssistantTitles", "sections of $key", e)
                } finally {
                    // The tag stays only after success, so a failed, cancelled or abandoned job
                    // can be relaunched by a later emission.
                    if (!complete) titles.migrating.remove(due.tag)
                }
            }
        }
        val now = System.currentTimeMillis()
        val drifted = AssistantTitles.drifted(sessions.values, s)
            .filter { (titles.tried[it.id] ?: 0L) < now - 60_000 }
        if (drifted.isEmpty()) return
        // cooldown: a session is renamed at most once a minute
        delay(2_000)
        for (session in drifted) {
            // The session may have been removed during the delay.
            val current = titles.client.sessions.value[session.id] ?: continue
            val name = Assistants.nameOf(titles.client.accountSettings.value, current)
            // recheck: the label may have been fixed by another path while the delay passed
            if (current.title != name && name.isNotBlank()) {
                // Stamped before the call, so a failed rename also waits out the one-minute
                // filter.
                titles.tried[session.id] = System.currentTimeMillis()
                try { titles.client.rename(session.id, name) } catch (e: Throwable) {
                    AppLog.w("AssistantTitles", "title of ${session.id}", e)
                }
            }
        }
    }
}
