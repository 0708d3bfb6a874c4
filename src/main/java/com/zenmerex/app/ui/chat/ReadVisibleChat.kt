package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.files.PresentedMedia
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest

const val READ_POLL_MS = 250L

const val READ_DEBOUNCE_MS = 400L

/**
 * Whether this chat surface may be read right now: the surface's own check when one is given,
 * else the process-wide [ForegroundChat] answer. Re-evaluated on snapshot changes and on
 * [ForegroundChat] visibility changes.
 */
@Composable
fun rememberChatOnScreen(sessionId: String?, windowOnScreen: (() -> Boolean)?): Boolean {
    val check by rememberUpdatedState(windowOnScreen)
    // The starting value is computed on the spot so the first frame already has an answer. The
    // producer restarts when the session or the check function changes.
    val shown by produceState(windowOnScreen?.invoke() ?: ForegroundChat.canRead(), sessionId, windowOnScreen) {
        fun canRead(): Boolean = check?.invoke() ?: ForegroundChat.canRead()
        // The snapshot flow catches changes to state the check reads. The visibility events catch
        // foreground changes that no snapshot records. Each signal re-reads the answer rather than
        // trusting the emitted value.
        merge(
            snapshotFlow { canRead() },
            ForegroundChat.visibilityChanges.map { canRead() },
        ).collectLatest { value = canRead() }
    }
    return shown
}

/** True when the row's vertical extent intersects the visible viewport — the row is being seen. */
fun LazyListLayoutInfo.shows(item: LazyListItemInfo): Boolean {
    // The padded band excludes content padding. With a viewport of 0..800 and 16 of padding on
    // each side, a row at offset 780 of size 40 shows, because 780 < 784 and 820 > 16.
    val viewStart = viewportStartOffset + beforeContentPadding
    val viewEnd = viewportEndOffset - afterContentPadding
    // An empty or inverted band, or a zero-height row, never counts as shown.
    return viewEnd > viewStart && item.size > 0 &&
        item.offset < viewEnd && item.offset + item.size > viewStart
}

/**
 * True when every unread item carrying files (beyond [cursor]) is fully on screen with its
 * attachments available and its inline images and videos ready.
 */
fun unreadAttachmentsPresented(
    items: List<ChatItem>,
    cursor: Long?,
    contents: SessionMessageContents?,
    layout: LazyListLayoutInfo,
    media: PresentedMedia
): Boolean {
    items.forEach { item ->
        val attachments = when (item) {
            is ChatItem.AgentText -> Triple(item.key, item.media.isNotEmpty() || item.refs.isNotEmpty(), item.seq)
            is ChatItem.User -> Triple(item.key, item.attachments.isNotEmpty(), item.seq)
            else -> Triple(item.key, false, null)
        }
        val (key, hasAttachments, seq) = attachments
        // An item without a known seq counts as unread.
        val unread = hasAttachments && (seq == null || seq <= 0L || cursor == null || seq > cursor)
        if (!unread) return@forEach
        // An unread item that can't be checked blocks the result instead of passing.
        if (seq == null || seq <= 0L || contents == null) return false
        val entry = contents.shown(key) ?: return false
        if (contents.resolveNow(entry.message) !is ActionOutcome.Completed) return false
        if (!contents.fileReferencesResolved) return false
        // An item whose resolved message has no attachments counts as presented.
        if (entry.attachments.isEmpty()) return@forEach // nothing to present
        val info = layout.visibleItemsInfo.find { it.key == key } ?: return false
        // The whole row must lie inside the padded band, not just intersect it.
        val visibleFully = layout.shows(info) &&
            info.offset >= layout.viewportStartOffset + layout.beforeContentPadding &&
            info.offset + info.size <= layout.viewportEndOffset - layout.afterContentPadding
        if (visibleFully) {
            // Every attachment must be available; images and videos must also have loaded.
            val mediaReady = entry.attachments.isNotEmpty() && entry.attachments.all {
                it.unavailable == null && when (it.kind) {
                    AttachmentKind.Image, AttachmentKind.Video -> media.ready(it.handle)
                    else -> true
                }
            }
            if (mediaReady) return@forEach
        }
        // The row is off screen, only partly visible, or has media still loading.
        return false
    }
    // This is also true when there are no items or nothing unread carries files.
    return true
}

/**
 * Marks the conversation read while it is seen: open, the newest item on screen (for [wholeTail],
 * its bottom inside the viewport), the person present, and the host surface ([windowOnScreen], else
 * the process-wide [ForegroundChat] window) readable.
 */
@Composable
fun ReadVisibleChat(
    client: HappierClient,
    session: SessionInfo?,
    listState: LazyListState,
    latestItemKey: String?,
    transcriptReady: Boolean,
    onScreen: Boolean,
    /** The surface's own on-screen check; null uses the process-wide [ForegroundChat] window. */
    windowOnScreen: (() -> Boolean)? = null,
    /** Require the newest row's bottom edge to lie inside the viewport. */
    wholeTail: Boolean = false,
    /** How a read state is acknowledged; by default the session is marked read on the client. */
    onRead: suspend (sessionId: String, throughSeq: Long) -> Unit = { id, _ -> client.setReadState(id, true) },
    /** Called with the pending frontier while a read is still waiting. */
    onReadPending: (sessionId: String, throughSeq: Long) -> Unit = { _, _ -> },
) {
    // Derived so that scrolling only invalidates readers when the answer changes.
    val latestVisible by remember(listState, latestItemKey, transcriptReady, wholeTail) {
        derivedStateOf {
            val layout = listState.layoutInfo
            transcriptReady && latestItemKey != null && layout.visibleItemsInfo.any { item ->
                item.key == latestItemKey && layout.shows(item) &&
                    (!wholeTail || item.offset + item.size <= layout.viewportEndOffset - layout.afterContentPadding)
            }
        }
    }

    // Publish what's on screen; disposal releases what this instance published.
    val sessionId = session?.id
    DisposableEffect(sessionId, windowOnScreen) {
        val id = session?.id
        // A fresh token on each run lets disposal release only this run's publication. Another
        // instance showing the same session keeps its own.
        val owner = Any()
        if (id != null) {
            if (windowOnScreen != null) ForegroundChat.showInWindow(owner, id, windowOnScreen) else ForegroundChat.sessionId = id
        }
        onDispose {
            // Disposal mirrors the branch taken when the session was published.
            if (id != null && windowOnScreen != null) ForegroundChat.hideInWindow(owner)
            else if (id != null && ForegroundChat.sessionId == id) ForegroundChat.sessionId = null
        }
    }

    val checkNow by rememberUpdatedState(windowOnScreen)

    /** The process-wide answer, consulted at the instant a marker might be sent. */
    fun canRead(): Boolean = ForegroundChat.canReadIn(checkNow)

    // Re-evaluated whenever the foreground visibility changes.
    val personHere by androidx.compose.runtime.produceState(ForegroundChat.personHere()) {
        ForegroundChat.visibilityChanges.collect { value = ForegroundChat.personHere() }
    }

    val seen = onScreen && latestVisible && personHere
    // Keyed on the session too, so the same screen conditions on another chat still run again.
    LaunchedEffect(sessionId, seen) {
        if (session == null) return@LaunchedEffect
        // The person may be looking while the surface still can't be read, so this is checked at
        // this moment.
        if (seen && canRead()) ForegroundChat.chatShown(session.id)
    }

    // Auto-read: while the conversation is seen and the session is unread or untracked, mark it
    // read. Stable keys: the effect runs once per session and reads current values via
    // rememberUpdatedState.
    val currentSession by androidx.compose.runtime.rememberUpdatedState(session)
    val currentOnScreen by androidx.compose.runtime.rememberUpdatedState(onScreen && personHere)
    val currentLatestVisible by androidx.compose.runtime.rememberUpdatedState(latestVisible)
    val readNow by androidx.compose.runtime.rememberUpdatedState(onRead)
    val readPendingNow by androidx.compose.runtime.rememberUpdatedState(onReadPending)
    LaunchedEffect(client, sessionId) {
        // This resets with each client or session, so a newly opened chat gets one immediate read.
        var fresh = true
        // The flow emits only when the triple differs from the previous one. transformLatest
        // cancels a pending delay on each change, so a debounced read goes out only after 400 ms
        // of stable conditions.
        snapshotFlow {
            val s = currentSession
            // A session that is read and tracked yields null, so nothing is sent.
            val unreadSeq = if (s != null && (s.unread || s.untracked)) s.seq else null
            Triple(currentOnScreen, currentLatestVisible, unreadSeq)
        }.transformLatest { (visible, latest, unreadSeq) ->
            if (!visible || !latest || unreadSeq == null) return@transformLatest
            val id = currentSession?.id ?: return@transformLatest
            // The first read after opening goes out at once; later ones are debounced.
            if (fresh && !wholeTail) {
                // With wholeTail, every read is debounced, including the first.
                fresh = false
            } else {
                // The pending frontier is reported before waiting, with the same seq that would be
                // sent.
                readPendingNow(id, unreadSeq)
                delay(READ_DEBOUNCE_MS)
            }
            // This is reached only if no newer triple cancelled the wait.
            emit(unreadSeq)
        }.collect { throughSeq ->
            val id = currentSession?.id ?: return@collect
            // Re-check the conditions at the instant of sending.
            if (currentOnScreen && currentLatestVisible && canRead()) readNow(id, throughSeq)
        }
    }
}
