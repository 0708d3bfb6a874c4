/*
 * Turns changes in one account's chats into onEvent calls. start launches collectors on scope for
 * chat polls, removed messages, edits and unread counts; these call back into onSession and the
 * internal helpers here. onSession compares each chat with the previous poll, sends friend chats
 * to FriendAnnouncement, and sends agent chats to turnNews, which runs under a Mutex per chat. The
 * told marks per chat are merged through markToldMax. readElsewhere clears told and friendNews,
 * while toldEver and toldReplies persist. stop cancels every collector together.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.PeerTurns
import com.zenmerex.app.core.model.QuestionSummary
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Watches one account's [client] and hands what should be told to [onEvent]: permission requests
 * and held peer messages (and their answers), finished turns, failures, friends' messages, chats
 * read elsewhere, and notified messages that were removed or edited. It keeps, per chat, how far
 * the replies were already told, so one reply is told once.
 */
class AgentEventWatcher(
    private val prefs: AppPrefs,
    val client: HappierClient,
    val onEvent: (AgentEvent) -> Unit,
) {
    /**
     * With a SupervisorJob, one collector or launched check that fails does not cancel the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The last successful poll of the chats; null until the first one. */
    @Volatile internal var baseline: Map<String, SessionInfo>? = null
    /** [HappierClient.sessionsRefreshes] as of the last poll; -1 before the first. */
    @Volatile internal var refreshes = -1
    /** "sid:request" and "sid:peer:key" of the asks already handed on. */
    internal val notifiedRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Per group: the seq up to which a call to me has already rung. */
    internal val rangThrough = ConcurrentHashMap<String, Long>()
    /** News older than this, found by a catch-up poll, is told as caught up. */
    internal val catchUpFreshMs = 2 * 60_000L

    /**
     * The seq marked told for each chat. readElsewhere removes it, so a later message is compared
     * against the chat's last viewed seq alone.
     */
    private val told = ConcurrentHashMap<String, Long>()
    /** The told mark per chat; unlike the told mark, reading the chat does not reset it. */
    internal val toldEver = ConcurrentHashMap<String, Long>()
    /**
     * The seq of the last agent reply told in each chat, set by markToldReply. It is never
     * cleared.
     */
    private val toldReplies = ConcurrentHashMap<String, Long>()
    /** Per chat: the seq of the last finished turn told. */
    private val turnsTold = ConcurrentHashMap<String, Long>()
    /**
     * A Mutex is created for each chat on first use and is never removed. It stops two polls of
     * the same chat from both reading turnsTold before either writes it, which would tell one turn
     * twice.
     */
    private val turnLocks = ConcurrentHashMap<String, Mutex>()
    /** Friends' messages recorded per chat and not yet read. */
    private val friendNews = ConcurrentHashMap<String, List<People.Message>>()

    /** A friend's messages to tell, and whether one of them calls me. */
    data class FriendNews(val messages: List<People.Message>, val calling: Boolean)

    /** An agent's new replies in a chat, with where its turn began and its newest row. */
    data class FreshReplies(
        val replies: List<ChatItem.AgentText>,
        val peerTurn: Boolean,
        val turnStart: Long?,
        val newestRow: Long,
    )

    /**
     * Each call launches a new set of collectors on scope. After stop the scope is cancelled, so
     * coroutines launched on it are cancelled at once.
     */
    fun start() {
        // Every change of either the sessions or the loaded flag is passed on. The pair is tagged
        // with the string loading while the flag is false.
        scope.launch {
            // Until the chats are loaded, the empty list is no poll to compare against.
            combine(client.sessions, client.sessionsLoaded) { s, loaded -> SessionLoadPair()(s, if (loaded) null else "loading") }
                .collect(SessionsCollector(this@AgentEventWatcher))
        }
        scope.launch { client.messageChanges.removed.collect(GoneCollector(this@AgentEventWatcher)) }
        scope.launch { edits().collect(EditedCollector(this@AgentEventWatcher)) }
        scope.launch {
            // A mutable reference holds the counts at launch and is handed to the collector. The
            // collector therefore has a prior map to compare each new count map against.
            val before = Ref.ObjectRef<Map<String, Int>>().apply { element = client.unreadCounter.counts.value }
            client.unreadCounter.counts.collect(ReadElsewhereCollector(before, this@AgentEventWatcher))
        }
    }

    /**
     * Cancels the scope and everything launched in it, including turn and friend checks still
     * running.
     */
    fun stop() = scope.cancel()

    /** Compares one chat of a new poll with the same chat in the last one. */
    internal suspend fun onSession(old: SessionInfo?, s: SessionInfo, stale: Boolean) {
        // A deleted chat tells nothing. Its open requests are not reported as resolved either.
        if (s.deletedAt != null) return
        val asks = s.permissionRequests
        for (r in asks) {
            // add returns false when the key is already present, so each request is handed on at
            // most once while it stays in the chat. The key is added even when settings then
            // filter the request out, so turning notifications on later does not bring it back.
            if (!notifiedRequests.add("${s.id}:${r.id}")) continue
            val wanted = if (QuestionSummary.isTool(r.tool)) prefs.notifyQuestions else prefs.notifyPermissions
            if (!wanted || !allows(s, NotifyPolicy.Kind.Request)) continue
            val (what, detail) = ChatNormalizer.describeTool(r.tool, r.arguments)
            onEvent(AgentEvent.Request(s, r.id, r.tool, what to detail.orEmpty()))
        }
        // Requests present in the previous poll but gone now are resolved. Their keys are freed
        // and Resolved is sent whatever the settings, so a shown notification can be withdrawn.
        // When old is null, nothing resolves.
        old?.permissionRequests?.filter { o -> asks.none { it.id == o.id } }?.forEach {
            notifiedRequests.remove("${s.id}:${it.id}")
            onEvent(AgentEvent.Resolved(s, it.id))
        }
        // Only holds without a decision count. A hold that gains a decision drops out here and is
        // reported as resolved below.
        val holds = PeerHolds.pending(s.agentState).filter { it.decision == null }
        for (h in holds) {
            if (!notifiedRequests.add("${s.id}:peer:${h.key}") || !allows(s, NotifyPolicy.Kind.Request)) continue
            // The shown sender falls back from fromName to title to from.
            onEvent(AgentEvent.PeerHold(s, "peer:${h.key}", h.fromName ?: h.title ?: h.from, h.text.orEmpty()))
        }
        // A hold counts as resolved when it was undecided in the previous poll and is not among
        // the undecided holds now. This covers both removal and a decision.
        old?.let { PeerHolds.pending(it.agentState) }?.filter { o -> o.decision == null && holds.none { it.key == o.key } }?.forEach {
            notifiedRequests.remove("${s.id}:peer:${it.key}")
            onEvent(AgentEvent.Resolved(s, "peer:${it.key}"))
        }
        // Friend chats return here whether or not they grew, so the turn and failure checks below
        // apply only to agent chats.
        if (People.isChat(s)) {
            // With no previous poll the seq is compared with 0, so a friend chat seen for the
            // first time with messages is announced.
            if (s.seq > (old?.seq ?: 0L)) {
                // Whether the chat is on screen is read now, before the launched task runs.
                val shown = onScreen(s.id)
                // The announcement is launched so that reading rows does not hold up the poll
                // collector. runCatching discards any failure of it.
                scope.launch { runCatching { FriendAnnouncement(this@AgentEventWatcher, s, old, shown)() } }
            }
            return
        }
        // A chat's first appearance only sets the baseline for the requests above. Turns and
        // failures need a previous state to compare against.
        if (old == null) return
        val failure = InboxModel.failureKey(s)
        val ended = old.isWorking && !s.isWorking
        when {
            // A turn change takes precedence. When the chat grew or stopped working, this when
            // does not tell a new failure from the same poll; turnNews reads failureKey itself
            // instead.
            ended || s.seq > old.seq -> {
                // The old seq is captured before launching, so the task reads only rows after what
                // the previous poll already knew.
                val from = old.seq
                scope.launch { runCatching { turnNews(s, from, ended, stale) } }
            }
            // A failure is told only when its key differs from the previous poll's key, so the
            // same failure lasting across polls is told once.
            failure != null && failure != InboxModel.failureKey(old) ->
                if (prefs.notifyErrors && allows(s, NotifyPolicy.Kind.Other)) onEvent(AgentEvent.Issue(s))
        }
    }

    /**
     * What moved in [s] since [from]: a finished turn (its closing `ready` row, or the run state
     * going idle), or an assistant's new lines while it still works. A turn is told once.
     */
    private suspend fun turnNews(s: SessionInfo, from: Long, ended: Boolean, stale: Boolean) =
        turnLocks.getOrPut(s.id) { Mutex() }.withLock {
            val told = turnsTold[s.id]
            // The lower bound is the larger of the poll's old seq and the told turn. For example,
            // from = 10 with turnsTold = 14 reads rows after 14.
            val mark = maxOf(from, told ?: 0L)
            // No rows are fetched when nothing is newer than the mark.
            val rows = if (s.seq > mark) client.rowsAfter(s.id, mark).first else emptyList()
            // The last row whose content is an event of type ready marks a finished turn.
            val end = rows.lastOrNull { it.body["content"]["type"].str == "event" && it.body["content"]["data"]["type"].str == "ready" }
            when {
                // A turn is told when a ready row arrived, or when the run stopped while turnsTold
                // is still below the chat's seq. For example, turnsTold 20 with seq 20 means that
                // stop was already told.
                end != null || (ended && (told ?: -1L) < s.seq) -> {
                    // The mark moves even when settings block the notification. It goes to the
                    // ready row's seq, or to the chat seq when the turn ended by state alone.
                    turnsTold[s.id] = end?.seq ?: s.seq
                    // A failed turn is told only when notifyErrors is on; a successful one only
                    // when notifyOnDone is on.
                    val failed = InboxModel.failureKey(s) != null || s.latestTurnStatus == "failed"
                    if ((if (failed) prefs.notifyErrors else prefs.notifyOnDone) && allows(s, NotifyPolicy.Kind.Other))
                        onEvent(AgentEvent.Done(s, failed, caughtUp = stale))
                }
                // an assistant speaks while it works: its new lines are told as they come
                rows.isNotEmpty() && Assistants.isAssistant(s) && allows(s, NotifyPolicy.Kind.Other) ->
                    onEvent(AgentEvent.Done(s, false, more = true, caughtUp = stale))
            }
        }

    /** Whether the category and the notification policy let news of [s] through. */
    private fun allows(s: SessionInfo, kind: NotifyPolicy.Kind): Boolean {
        // Both the category switch in prefs and the account's notification policy must allow the
        // news. spawned tells the policy whether the chat has a parent through assistantLinks.
        val settings = client.accountSettings.value
        if (!prefs.categoryNotify(NotifyCategory.of(s, settings)).enabled) return false
        val spawned = client.assistantLinks.parentOf(s.id) != null
        return NotifyPolicy.of(settings).allows(s.id, kind, spawned)
    }

    /** Rows of notified messages whose chat had a message change, to re-tell edited ones. */
    private fun edits(): Flow<Pair<String, RawMessage>> = flow {
        // The versions present at start count as seen, so only later changes are examined.
        var seen = client.messageChanges.versions.value
        client.messageChanges.versions.collect { now ->
            val changed = now.filter { (sid, v) -> v != seen[sid] }.keys
            seen = now
            for (sid in changed) {
                // Only chats that currently have lines in a notification thread are read. Only
                // rows whose id is among those lines' keys are emitted.
                val keys = NotificationThreads.lines(sid).mapNotNullTo(HashSet()) { it.key }
                if (keys.isEmpty()) continue
                // The latest EDIT_ROWS (100) rows are read, so an older notified message is not
                // re-checked. A failed read skips the chat.
                val rows = runCatching { client.latestRows(sid, EDIT_ROWS) }.getOrNull() ?: continue
                for (r in rows) if (r.id in keys) emit(sid to r)
            }
        }
    }

    // ── friends' messages ─────────────────────────────────────────────────

    /** Records a friend's messages after [after]; with [alert], hands a [AgentEvent.Message] on. */
    internal suspend fun recordFriendMessage(s: SessionInfo, after: Long, alert: Boolean) {
        val rows = client.rowsAfter(s.id, after).first
        // My own messages, notices, and anything at or below after are left out.
        val fresh = People.messages(rows, client.me.value?.id).filter { !it.mine && it.notice == null && it.seq > after }
        if (fresh.isEmpty()) return
        // New messages are merged with those already recorded, de-duplicated by id, and capped at
        // the newest NEWS_KEPT (50).
        friendNews.merge(s.id, fresh) { a, b -> (a + b).distinctBy { it.id }.takeLast(NEWS_KEPT) }
        // shown on screen: already seen, nothing to tell
        if (!alert) { markTold(s.id, fresh.maxOf { it.seq }); return }
        // Recording happens before this check, so a chat the policy blocks still keeps its news
        // for friendNewsToTell.
        if (!allows(s, NotifyPolicy.Kind.Other)) return
        val now = System.currentTimeMillis()
        // caughtUp is true only when every fresh message is older than catchUpFreshMs (two
        // minutes). One recent message makes the whole batch live.
        onEvent(AgentEvent.Message(s, caughtUp = fresh.all { now - it.at > catchUpFreshMs }))
    }

    /** The recorded messages of [sid] not told yet, marked told now. */
    suspend fun friendNewsToTell(sid: String): FriendNews {
        val s = client.sessions.value[sid]
        // The mark is the higher of told and the last viewed seq, or -1 when neither is known. For
        // example, told 5 and viewed 8 keeps only messages above 8.
        val mark = listOfNotNull(told[sid], s?.lastViewedSessionSeq).maxOrNull() ?: -1L
        val news = friendNews[sid].orEmpty().filter { it.seq > mark }
        if (news.isEmpty()) return FriendNews(emptyList(), false)
        // Marking before returning means a second call right after gets nothing.
        markTold(sid, news.maxOf { it.seq })
        // Only a group can be calling; any other chat returns false.
        val calling = s != null && People.isGroup(s) && calledIn(s, news) != null
        return FriendNews(news, calling)
    }

    /** Who wrote [m], as the notification names them. */
    fun friendName(s: SessionInfo, m: People.Message): String {
        val names = client.names.value
        // The name comes from the member list first, then from the message's own non-blank
        // fromName, and finally from the chat's name.
        return People.nameOf(People.members(s.metadata).firstOrNull { it.id == m.fromId }, names)
            ?: m.fromName?.takeIf { it.isNotBlank() }
            ?: People.chatName(s, client.me.value?.id, names)
    }

    /** The notification line of [m]: in a group it is signed with the sender's name. */
    fun friendLine(s: SessionInfo, m: People.Message): String {
        // The caption comes first. A blank caption with files gives the word for attachment;
        // otherwise the message text is used.
        val words = m.caption.ifBlank { if (m.files.isNotEmpty()) "Вложение" else m.text }
        return if (People.isGroup(s)) "${friendName(s, m)}: $words" else words
    }

    /** The highest seq of [messages] that calls me: a mention of my login or a reply to mine. */
    private suspend fun calledIn(s: SessionInfo, messages: List<People.Message>): Long? {
        // While my account is unknown, nothing counts as calling me.
        val me = client.me.value ?: return null
        val logins = People.members(s.metadata).map { it.username }.filter { it.isNotBlank() }
        val mine = messages.filter { it.mine }
        // My own messages are passed along so that a reply to one of them can count as a call.
        return messages.filter { !it.mine && isAddressedToMe(it, me.username, logins, mine, messages, s.id, People, me) }
            .maxOfOrNull { it.seq }
    }

    /** Whether the unread part of group [id] calls me; the seq of the last such call. */
    internal suspend fun callingMeNow(id: String): Long? {
        val s = client.sessions.value[id] ?: return null
        // Rows after the last viewed seq are read, or after -1 when the chat was never viewed.
        val rows = client.rowsAfter(id, s.lastViewedSessionSeq ?: -1L).first
        return calledIn(s, People.messages(rows, client.me.value?.id))
    }

    /** A group rings only when it calls me, and once per call; other chats always ring. */
    fun ringsNow(sid: String, calling: Boolean): Boolean {
        // A chat missing from the sessions always rings.
        val s = client.sessions.value[sid] ?: return true
        if (!People.isGroup(s)) return true
        if (!calling) return false
        // A group rings at most once per seq. For example, with rangThrough 30, seq 30 stays
        // silent, while seq 31 rings and records 31.
        if ((rangThrough[sid] ?: -1L) >= s.seq) return false
        rangThrough.merge(sid, s.seq, ::maxOf)
        // The chat joins mentionChats at the moment it rings.
        client.mentionChats.update { it + sid }
        return true
    }

    /** Runs [block], once more when it fails; null when both fail. */
    internal suspend fun <T> askedAgain(block: suspend () -> T?): T? =
        runCatching { block() }.getOrNull() ?: runCatching { block() }.getOrNull()

    /** The message [r] replies to. */
    internal suspend fun answeredRow(sid: String, r: ReplyRef): RawMessage? = client.findReplyTarget(sid, r)

    // ── agents' replies ──────────────────────────────────────────────────

    /** The replies of [s] to tell now; with [wait], a finished turn's last reply is waited for. */
    suspend fun repliesToTell(s: SessionInfo, wait: Boolean): List<ChatItem.AgentText> =
        RepliesToTell(s, this, wait)().orEmpty()

    /** The agent's replies in [s] after [after] (or its latest rows), read from the server. */
    internal suspend fun freshReplies(s: SessionInfo, after: Long?, wait: Boolean): FreshReplies {
        var tries = 0
        while (true) {
            // With after null, the latest REPLY_ROWS (60) rows are read instead.
            val rows = if (after != null) client.rowsAfter(s.id, after).first else client.latestRows(s.id, REPLY_ROWS)
            // The Lead is advanced over the fetched rows. Its rows() are merged with those rows
            // below.
            val lead = PeerTurns.Lead().apply { advance(rows) }
            if (rows.isNotEmpty()) FreshRepliesBlock(lead, rows, this, s)()
            // Rows are de-duplicated by id, keeping the Lead's copy, and ordered with
            // RepliesInSeqComparator before normalizing.
            val all = (lead.rows() + rows).distinctBy { it.id }.sortedWith(RepliesInSeqComparator())
            val items = PeerTurns.fold(ChatNormalizer.normalize(all))
            // A reply is an agent text with no to, a seq above after, and text that is neither
            // streaming nor blank.
            val replies = items.filterIsInstance<ChatItem.AgentText>()
                .filter { it.to == null && (it.seq ?: -1L) > (after ?: -1L) && assistantLine(it) != null }
            // turnStart is the seq of the first user row among the Lead's rows. newestRow is 0
            // when nothing was fetched.
            val fresh = FreshReplies(
                replies,
                PeerTurns.answering(items),
                lead.rows().firstOrNull { it.body["role"].str == "user" }?.seq,
                rows.maxOfOrNull { it.seq } ?: 0L,
            )
            // the state may say the turn is over before its last reply is stored
            if (!wait || replies.isNotEmpty() || fresh.peerTurn || ++tries >= REPLY_TRIES) return fresh
            // With REPLY_TRIES 4 there are at most three waits of REPLY_WAIT_MS, 2.25 s in all,
            // before an empty result is returned.
            delay(REPLY_WAIT_MS)
        }
    }

    internal suspend fun rowsBefore(id: String, before: Long, n: Int): Pair<List<RawMessage>, Boolean> =
        client.rowsBefore(id, before, n)

    fun toldSeq(sid: String): Long? = told[sid]
    fun toldReplySeq(sid: String): Long? = toldReplies[sid]

    /**
     * Both marks move together. readElsewhere later clears only told.
     */
    fun markTold(sid: String, seq: Long) {
        told.merge(sid, seq, markToldMax)
        toldEver.merge(sid, seq, markToldMax)
    }

    fun markToldReply(sid: String, seq: Long) { toldReplies.merge(sid, seq, markToldMax) }

    /** Whether [s] was read after [readMark] was taken, or up to [seq]. */
    internal fun readSince(s: SessionInfo, readMark: Long, seq: Long): Boolean =
        NotificationThreads.readCount(s.id) != readMark ||
            (client.sessions.value[s.id]?.lastViewedSessionSeq ?: -1L) >= seq

    /** [id] was read somewhere: what was recorded for it is done with. */
    internal fun readElsewhere(id: String) {
        // toldEver, toldReplies and turnsTold stay, so a reply already told is not told again
        // after the chat is read.
        told.remove(id)
        friendNews.remove(id)
    }

    // ── how to tell ──────────────────────────────────────────────────────

    internal fun onScreen(id: String): Boolean = ForegroundChat.isSessionVisible(id)

    internal fun newsAt(s: SessionInfo): Long = s.lastActivityAt

    fun assistantVoice(s: SessionInfo): AssistantVoice? {
        // Only assistant chats have a voice; every other chat gives null.
        if (!Assistants.isAssistant(s)) return null
        val settings = client.accountSettings.value
        return AssistantVoice(Assistants.nameOf(settings, s), Assistants.avatarOf(settings, s))
    }

    /** While the app's content is hidden, who a notifying event is from; null otherwise. */
    fun lockedFrom(e: AgentEvent): String? {
        // A name is given only when AppLock reports the content as hidden. With no lock, or with
        // content shown, the result is null.
        if (AppLock.current?.contentHidden() != true) return null
        // Events that withdraw or update a notification get no sender name.
        if (e is AgentEvent.Resolved || e is AgentEvent.ReadElsewhere || e is AgentEvent.Gone || e is AgentEvent.Edited) return null
        val s = e.session
        // An assistant's own name comes first, then notifyTitle for the chat.
        return assistantVoice(s)?.name
            ?: notifyTitle(s, client.accountSettings.value, client.me.value?.id, client.names.value)
    }

    /**
     * True for events that need the user to act, and for a failed turn.
     */
    fun lockedAttention(e: AgentEvent): Boolean =
        e is AgentEvent.Request || e is AgentEvent.PeerHold || e is AgentEvent.Issue || (e is AgentEvent.Done && e.failed)

    /** Do not disturb: the quiet time, or the app in front with silent foreground notifications. */
    fun quietNow(): Boolean =
        prefs.presenceQuiet() || (ForegroundChat.isAppVisible() && prefs.foregroundNotifications == "silent")

    /**
     * Silent when the app is quiet now, when the chat's category has sound off, or when the policy
     * mutes this chat.
     */
    fun quietFor(s: SessionInfo): Boolean =
        quietNow() || !prefs.categoryNotify(NotifyCategory.of(s, client.accountSettings.value)).sound ||
            NotifyPolicy.of(client.accountSettings.value).muted(s.id)

    /**
     * Needs both the Assistants category switch and this chat's own category and policy.
     */
    fun workNoticeAllowed(s: SessionInfo): Boolean =
        prefs.categoryNotify(NotifyCategory.Assistants).enabled && allows(s, NotifyPolicy.Kind.Other)

    /** The app is in front and someone is at it: news can be shown inside it. */
    fun inApp(s: SessionInfo): Boolean = ForegroundChat.isAppVisible() && ForegroundChat.personHere()

    fun showInApp(s: SessionInfo, title: String, text: String, personId: String?, pack: String?) {
        // No banner is shown for the chat already on screen, or when in-app banners are off.
        if (ForegroundChat.isOnScreen(s.id) || !prefs.inAppNotify.banner) return
        InAppBanners.show(
            InAppBanners.Banner(s.id, NotifyCategory.of(s, client.accountSettings.value), title, preview(s, text), personId, pack),
        )
    }

    /**
     * MessagePresentation cuts the text to PREVIEW_CHARS (240). When it returns null, the whole
     * trimmed text is used.
     */
    fun preview(text: String): String = MessagePresentation.preview(text, PREVIEW_CHARS) ?: text.trim()

    fun preview(s: SessionInfo, text: String): String = preview(text)

    /** [lines] as a notification shows them. */
    internal fun shownLines(s: SessionInfo, lines: List<NotificationThreads.Line>): List<NotificationThreads.Line> =
        lines.map { it.copy(text = preview(s, it.text)) }

    companion object {
        private const val PREVIEW_CHARS = 240
        private const val REPLY_ROWS = 60
        private const val REPLY_TRIES = 4
        private const val REPLY_WAIT_MS = 750L
        private const val EDIT_ROWS = 100
        private const val NEWS_KEPT = 50

        /** The words of an agent's reply, or null when there are none to tell. */
        fun assistantLine(r: ChatItem.AgentText?): String? =
            r?.takeIf { !it.streaming }?.text?.trim()?.takeIf { it.isNotEmpty() }

        /** Title and text of a finished turn, [last] being its last reply. */
        fun doneText(s: SessionInfo, failed: Boolean, last: ChatItem.AgentText?): Pair<String, String> =
            (if (failed) "Ошибка · ${s.title}" else "Готово · ${s.title}") to
                (assistantLine(last) ?: if (failed) "Агент остановился с ошибкой" else "Агент закончил работу")

        /** Title and text of a failure in [s]; [continues] = the agent goes on by itself. */
        fun issueText(s: SessionInfo, continues: Boolean): Pair<String, String> {
            // The message is taken from the issue's message, then its code, then a fixed fallback.
            val issue = s.currentRuntimeIssue
            val what = issue["message"].str ?: issue["code"].str ?: "Что-то пошло не так"
            return "Сбой · ${s.title}" to if (continues) "$what. Агент продолжит сам" else what
        }
    }
}
