/*
 * Turns a session's chat items and raw rows into display contents, once outgoing file references
 * have been checked. Paths referenced by agent text are stat'ed on the session's machine in a
 * retry loop, and each round publishes a proof of settled paths and found files. That proof, the
 * inputs and the client snapshots are keyed into a suspend capture lambda. The worker runs the
 * lambda and stores the result paired with the lambda instance, so callers can tell whether the
 * shown result matches the latest inputs.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.KnownMessageFile
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.MessageContentWorker
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Builds the message contents of an agent session on a MessageContentWorker fed from the live HappierClient.
 * Outgoing file references are first verified on the session's machine, retrying transient failures.
 * Only a result built for the current session and account is returned.
 */
@Composable
fun rememberAgentMessageContents(
    client: HappierClient,
    sessionId: String?,
    items: List<ChatItem>,
    rows: Collection<RawMessage>,
    context: FileContext,
    agentName: String,
    onCurrent: (Boolean) -> Unit = {},
): SessionMessageContents? {
    val scope = rememberCoroutineScope()
    val account = remember(client) { AccountRef.fromCredentials(client.creds) }
    val snapshotSessions by client.sessions.collectAsState()
    val snapshotSettings by client.accountSettings.collectAsState()
    val snapshotVersions by client.messageChanges.versions.collectAsState()
    // A new worker is made for each client and session, starting from null; each value pairs the
    // capture that produced it with its result.
    val worker = remember(client, sessionId) {
        MessageContentWorker<Pair<Any, SessionMessageContents?>?>(scope, null)
    }
    // Closing on dispose stops the old worker when the client or session changes.
    DisposableEffect(worker) { onDispose(worker::close) }
    val cwd = context.cwd
    // distinct() makes each referenced path get a single stat per round, even when several
    // messages cite it.
    val outgoing = remember(items, cwd) {
        items.filterIsInstance<ChatItem.AgentText>()
            .flatMap { it.refs }
            .mapNotNull { MediaRefs.outgoingPath(it, context.cwd) }
            .distinct()
    }
    // first holds the paths considered settled, second the regular files found; both reset to null
    // when client or context changes.
    var proof by remember(client, context) {
        mutableStateOf<Pair<List<String>, List<KnownMessageFile>>?>(null)
    }
    LaunchedEffect(client, context, outgoing) {
        // Kept across retry rounds, so files found in earlier rounds stay in the proof.
        val known = LinkedHashMap<String, KnownMessageFile>()
        var pending = outgoing
        var attempt = 0
        // With no machine id nothing is stat'ed, so the first round settles every path with no
        // known files and the loop ends.
        val mid = context.machineId
        while (true) {
            val unreachable = ArrayList<String>()
            if (mid != null) {
                for (path in pending) {
                    try {
                        // A null stat or a directory settles the path without adding a known file.
                        client.mediaRepository.stat(FileTarget(mid, path, sessionId))
                            ?.takeIf { !it.isDir }
                            ?.let {
                                known[path] = KnownMessageFile(it.path, it.name, size = it.size, modified = it.modified)
                            }
                    } catch (e: Exception) {
                        // Rethrows if this effect itself was cancelled; a timeout is classified
                        // like any other failure.
                        currentCoroutineContext().ensureActive()
                        if (e is CancellationException && e !is TimeoutCancellationException) throw e
                        // Only unreached or missing machines and transient errors that aren't
                        // missing-file errors are retried; any other failure settles the path
                        // without a file.
                        val retry = MachineRetry.notReached(e) ||
                            e is RpcException && e.code == "machine_not_found" ||
                            !FileErrors.isMissing(e) && SendErrors.classify(e) == SendFailure.Transient
                        if (retry) unreachable.add(path)
                        AppLog.w("Media", "outgoing file verification failed (${e::class.simpleName}); retry=$retry")
                    }
                }
            }
            // E.g. outgoing [a, b, c] with b unreachable gives first = [a, c], so resolved stays
            // false until b settles.
            proof = outgoing.filterNot(unreachable::contains) to known.values.toList()
            if (unreachable.isEmpty()) break
            pending = unreachable
            // Pre-increment makes the first wait use attempt 1.
            delay(SendBackoff.delayMs(++attempt))
        }
    }
    // Empty until the first round publishes a proof.
    val existing = proof?.second.orEmpty()
    // References count as resolved once the proof covers exactly the current outgoing paths.
    val resolved = outgoing.isEmpty() || proof?.first == outgoing
    // Any key change makes a new lambda instance, which doubles as the token for which inputs a
    // result came from.
    val capture = remember(
        client, sessionId, account, items, rows, context, existing, resolved, agentName,
        snapshotSessions, snapshotSettings, snapshotVersions,
    ) {
        suspend {
            // A null session id yields a null result.
            sessionId?.let { session ->
                val sessionChatRef = { id: String ->
                    val info = snapshotSessions[id]
                    info?.let {
                        // People is checked before Assistant; sessions matching neither are Work.
                        ChatRef(
                            account,
                            when {
                                People.isChat(it) -> ChatKind.People
                                Assistants.isAssistant(it) -> ChatKind.Assistant
                                else -> ChatKind.Work
                            },
                            id,
                        )
                    }
                }
                // Unknown sessions fall back to a Work ref. The sender lambda uses the label with
                // false, or "Вы" with true when there is no sender or label. The version defaults
                // to 0, and the last lambda asks messageChanges whether an address is gone.
                SessionMessageContents.agent(
                    sessionChatRef(session) ?: ChatRef(account, ChatKind.Work, session),
                    MessageFileContext(context.machineId, context.cwd, context.home),
                    items,
                    rows,
                    existing,
                    agentName,
                    { user ->
                        user.from?.let { sender ->
                            MessageSenders.label(sender, snapshotSessions, snapshotSettings)
                        }
                            ?.let { it to false }
                            ?: ("Вы" to true)
                    },
                    sessionChatRef,
                    snapshotVersions[session] ?: 0L,
                    resolved,
                ) { address ->
                    client.messageChanges.isGone(session, address.relayId, address.localId)
                }
            }
        }
    }
    // Reruns whenever capture changes, so each new input set is submitted once.
    LaunchedEffect(worker, capture) {
        worker.submit { capture to capture() }
    }
    val current by worker.value.collectAsState()
    // Identity comparison reports whether the shown result comes from the latest capture.
    SideEffect { onCurrent(current?.first === capture) }
    // Drops a result whose chat belongs to another session, account id or server.
    return current?.second?.takeIf {
        it.chat.id == sessionId &&
            it.chat.accountId == account.id &&
            it.chat.server == account.server
    }
}
