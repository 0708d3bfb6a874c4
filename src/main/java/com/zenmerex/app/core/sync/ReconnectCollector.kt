package com.zenmerex.app.core.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ReconnectCollector(
    private val first: Ref.BooleanRef,
    private val client: HappierClient,
    private val launchScope: CoroutineScope,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        val initial = first.element
        // Cleared right after reading, so only the first emission counts as the initial
        // connection; the flag sits in a shared Ref and persists across emissions.
        first.element = false
        // Launched on its own so it runs independently of the sweep below.
        if (client.memoryVotesWanted()) {
            client.scope.launch { reconnectVotes(client) }
        }
        // The initial connection needs no refresh unless the live work
        // notices still lack a baseline.
        if (initial && !client.liveWorkNotices.needsBaseline(client.socket.connection)) {
            return
        }
        client.refreshAll()
        // The initial connection stops after the refresh. The profile check, name reconnect and
        // reloads below run only on later reconnects.
        if (initial) {
            return
        }
        client.profileMayHaveChanged()
        // Skipped when no names are held.
        if (client._names.value.isNotEmpty()) {
            client.scope.launch { reconnectNames(client) }
        }
        // Each step is isolated so one failure doesn't skip the rest.
        launchScope.runCatching { client.flushMemberCards() }
        launchScope.runCatching { client.plans.load() }
        launchScope.runCatching { client.movies.load() }
        launchScope.runCatching { client.games.load() }
        launchScope.runCatching { client.tables.load() }
        launchScope.runCatching { client.tasks.load() }
        launchScope.runCatching { client.achievements.load() }
        launchScope.runCatching { client.inbox.load() }
        // Bump the version so anything memoizing off loaded collections
        // recomputes.
        client._peopleVersion.update { it + 1 }
    }
}
