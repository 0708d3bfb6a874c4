package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.inbox.InboxFeed.Kind
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.AssistantLinks
import com.zenmerex.app.core.sync.UnreadCounter

/**
 * The inbox model: the decisions, failures and new feed lines, split by source, plus the «Ранее»
 * history and the system news channel.
 *
 * The feed shows ONE new line per session (person lines apart): the most recent one.
 */
class InboxModel private constructor(
    /** What makes sense to do right now (one card per session). */
    val decisions: List<SessionInfo>,
    /** The current new lines for live assistants, most recent first (that assistant's work). */
    val assistants: List<InboxFeed.Item>,
    /** The current new lines for live people's messages, most recent first (each person's thread). */
    val people: List<InboxFeed.Item>,
    /** The current new lines for live agents/conversations, most recent first (that session's work). */
    val agents: List<InboxFeed.Item>,
    /** The «Ранее» list — digest history. */
    val earlier: List<InboxFeed.Item>,
    /** System notifications without a session. */
    val system: List<InboxFeed.Item> = emptyList(),
    /** Live conversations that failed. */
    val failures: List<Failure> = emptyList(),
    /** Which source each line (id → source) belongs to, for the filtered views. */
    private val sourceById: Map<String, Source> = emptyMap(),
    /** System news lines (the channel). */
    val channel: List<InboxFeed.Item> = emptyList(),
    /** When the model was built — the «new» boundary for every view built on this model. */
    private val builtAt: Long = 0,
) {
    /**
     * A live conversation that failed. [key] identifies one failure occurrence; hiding a failure
     * works per key.
     */
    data class Failure(val session: SessionInfo, val key: String)

    /** The badge counts per section. */
    data class Counts(val assistants: Int, val work: Int, val people: Int, val system: Int) {
        /**
         * The channel is not part of any count, so news lines never raise the total badge.
         */
        val total get() = assistants + work + people + system
    }

    /** An inbox source: a tab filter and a top-level section of the list. */
    enum class Source { People, Assistants, Work, System, Channel }

    /**
     * A tab of the inbox list: a filter by source; a null [source] shows everything.
     */
    enum class Tab(val title: String, val source: Source?) {
        All("Все", null),
        People("Люди", Source.People),
        Assistants("Ассистенты", Source.Assistants),
        Work("Работа", Source.Work),
        /** The system news channel. */
        News("Новости", Source.Channel);
    }

    /** What one tab shows. Flat sorted feed per tab: a tab is a filter, not a grouping. */
    class TabView(
        val decisions: List<SessionInfo>,
        val failures: List<Failure>,
        /** New lines, most recent first. */
        val assistants: List<InboxFeed.Item>,
        val people: List<InboxFeed.Item>,
        val agents: List<InboxFeed.Item>,
        val schedules: List<InboxFeed.Item>,
        val system: List<InboxFeed.Item>,
        val earlier: List<InboxFeed.Item>,
        /** The new system-news lines. */
        val news: List<InboxFeed.Item> = emptyList(),
    ) {
        /**
         * The count includes news, so the News tab's own badge can be non-zero while the total
         * badge ignores the channel.
         */
        val count get() = decisions.size + failures.size + assistants.size + people.size +
            agents.size + schedules.size + system.size + news.size
        val hasNew get() = count > 0
        val isEmpty get() = !hasNew && earlier.isEmpty()
        /** The current new lines of the tab. */
        val fresh get() = assistants + people + agents + schedules + system + news
    }

    val counts: Counts = run {
        // Decision and failure cards count towards their chat's source; schedule lines count as work.
        val conversationCards = decisions + failures.map { it.session }
        // Schedule lines sit in the system list but belong to Work. They are added to work and
        // taken off system, so each is counted once: 5 system lines with 2 schedule lines give
        // work +2 and system 3.
        val scheduleCount = system.count { sourceById[it.id] == Source.Work }
        Counts(
            assistants = assistants.size + conversationCards.count(Assistants::isAssistant),
            work = agents.size + conversationCards.count { !Assistants.isAssistant(it) } + scheduleCount,
            people = people.size,
            system = system.size - scheduleCount
        )
    }

    fun forTab(tab: Tab): TabView {
        // «Все» shows everything; every other tab shows only its own source.
        // Schedule lines among the system lines belong to Work.
        val (schedules, systemLines) = system.partition { sourceById[it.id] == Source.Work }
        // The «Все» tab lists schedule lines apart from plain system lines, matching the split in
        // counts.
        val s = tab.source ?: return TabView(
            decisions = decisions, failures = failures, assistants = assistants,
            people = people, agents = agents, schedules = schedules, system = systemLines, earlier = earlier,
        )
        // The News tab: exactly the channel, split into new and read; the read lines go to the earlier fold.
        if (s == Source.Channel) {
            // New and read channel lines are split with the same build-time rule as channelUnread.
            val (fresh, earlier) = channel.partition { it.isNew() }
            return TabView(
                decisions = emptyList(), failures = emptyList(),
                assistants = emptyList(), people = emptyList(), agents = emptyList(),
                schedules = emptyList(), system = emptyList(),
                earlier = earlier, news = fresh,
            )
        }
        // Agents and schedule lines show under Work; plain system lines only on «Все».
        val workLike = s == Source.Work
        // The source a decision or failure card falls under.
        fun chat(session: SessionInfo) =
            if (Assistants.isAssistant(session)) Source.Assistants else Source.Work
        // History lines are filtered by their recorded source, so System-source history shows only
        // on «Все».
        return TabView(
            decisions = decisions.filter { chat(it) == s },
            failures = failures.filter { chat(it.session) == s },
            assistants = if (s == Source.Assistants) assistants else emptyList(),
            people = if (s == Source.People) people else emptyList(),
            agents = if (workLike) agents else emptyList(),
            schedules = if (workLike) schedules else emptyList(),
            system = emptyList(),
            earlier = earlier.filter { sourceById[it.id] == s },
        )
    }

    /** The tab's own badge. */
    fun count(tab: Tab): Int = forTab(tab).count

    /** Whether anything counts towards the badge. */
    val hasNew get() = badge > 0

    /** The total badge. */
    val badge get() = counts.total

    /** The number of new channel lines. */
    val channelUnread get() = channel.count { it.isNew() }

    /**
     * Channel lines alone keep the inbox non-empty, even when they are not new.
     */
    val isEmpty get() = !hasNew && earlier.isEmpty() && channel.isEmpty()

    /** The tabs to show: News only when the channel has lines. */
    val tabs: List<Tab> get() = Tab.entries.filter { it != Tab.News || channel.isNotEmpty() }

    /** Whether a line is unread and not snoozed past the build time. */
    private fun InboxFeed.Item.isNew(): Boolean {
        // The boundary is the build time, not the current clock, so a line snoozed until 1000 in a
        // model built at 900 stays not new until the model is rebuilt, even when read at 1100.
        return readAt == null && (snoozedUntil ?: 0L) <= builtAt
    }

    companion object {
        /** Whether a feed line belongs to the schedule rather than being a plain system notification. */
        fun isScheduleLine(item: InboxFeed.Item): Boolean =
            item.target?.startsWith("schedule:") == true || item.from == "Расписание" || item.id.startsWith("run:")

        /** Peer holds still waiting for the user's decision. */
        fun heldMessages(s: SessionInfo): List<PeerHolds.Hold> {
            // Holds that already have a decision no longer need the user.
            return PeerHolds.pending(s.agentState).filter { it.decision == null }
        }

        /** Whether any live work session is lit, not counting failures the user has hidden. */
        fun workLit(
            work: Collection<SessionInfo>,
            statusOf: (SessionInfo) -> StatusView,
            hiddenFailures: Map<String, String>
        ): Boolean {
            return work.any { s ->
                val view = statusOf(s)
                // Archived or unlit sessions never light the work indicator.
                if (s.inArchive || !view.lit) return@any false
                when (view.status) {
                    ChatStatus.Failed -> {
                        val key = failureKey(s)
                        // A failed, lit session with no current key still counts. A failed one
                        // counts only while its current key differs from the one the user hid.
                        key == null || hiddenFailures[s.id] != key
                    }
                    else -> true
                }
            }
        }

        /**
         * The key of a chat's current failure — a failed turn or a runtime issue (not while a
         * usage-limit issue is set); null when the chat hasn't failed. Built from the issue time,
         * the failed-turn time and the issue source, code and message.
         */
        fun failureKey(s: SessionInfo): String? {
            // There is no key while the chat is working or has a usage-limit issue, so such a chat
            // never yields a failure card.
            if (s.inArchive || People.isChat(s) || s.isWorking || s.usageLimitIssue != null) return null
            val issue = s.currentRuntimeIssue
            if (issue == null && s.latestTurnStatus != "failed") return null
            val occurredAt = issue.get("occurredAt").getLong()?.toString().orEmpty()
            val opened = if (s.latestTurnStatus == "failed") {
                s.latestTurnStatusObservedAt?.toString().orEmpty()
            } else {
                ""
            }
            val source = issue.get("source").getStr().orEmpty()
            val code = issue.get("code").getStr().orEmpty()
            val message = issue.get("message").getStr().orEmpty()
            // Every key has five fields joined by "|", with empty fields kept. Occurred at 1700,
            // no failed turn, source "runtime", code "E1" and message "boom" give
            // "1700||runtime|E1|boom". Any change in a field makes a new key, so a hidden failure
            // shows again when a new one occurs.
            return listOf(occurredAt, opened, source, code, message).joinToString("|")
        }

        fun build(
            sessions: Map<String, SessionInfo>,
            feed: List<InboxFeed.Item>,
            // The «new» boundary: snoozes up to this time have expired.
            now: Long,
            hiddenFailures: Map<String, String> = emptyMap(),
            // Whether the channel lines show at all.
            channelShown: Boolean = true,
            // The row status, when known; it takes precedence over the fallback rules below.
            statusOf: ((SessionInfo) -> StatusView)? = null,
            unreadCounts: Map<String, Int> = emptyMap()
        ): InboxModel {
            // Live sessions that aren't person chats or team doubles, most recent first.
            val live = sessions.values
                .filter { !it.inArchive && !People.isChat(it) && !Assistants.isTeamDouble(it) }
                .sortedByDescending { it.lastActivityAt }

            // Sessions waiting on a permission request or a held peer message, unless their status
            // says they don't need the user.
            val decisions = live.filter { s ->
                (s.permissionRequests.isNotEmpty() || heldMessages(s).isNotEmpty()) &&
                    (statusOf?.invoke(s)?.status ?: ChatStatus.NeedsYou) == ChatStatus.NeedsYou
            }

            // Live conversations that failed, minus the failures the user has hidden.
            val failures = live.mapNotNull { s -> failureKey(s)?.let { key ->
                if (hiddenFailures[s.id] == key) null else Failure(s, key)
            } }

            // === The feed: new lines, the «Ранее» history, system lines and the channel ===
            val freshItems = ArrayList<InboxFeed.Item>()
            val earlierItems = ArrayList<InboxFeed.Item>()
            val systemItems = ArrayList<InboxFeed.Item>()
            val channelItems = ArrayList<InboxFeed.Item>()

            for (item in feed) {
                // Channel lines show all or none, by the channel switch.
                if (item.kind == Kind.Channel) {
                    // When the channel is switched off, the channel stays empty, which also hides
                    // the News tab.
                    if (channelShown) channelItems.add(item)
                    continue
                }
                // A team double's lines don't show.
                if (item.sessionId.isNotBlank() && sessions[item.sessionId]?.let(Assistants::isTeamDouble) == true) continue
                // Unresolved requests don't show; resolved ones are history.
                if (item.requestId != null && !item.resolved) continue
                // Only resolved request lines reach here; unresolved ones were dropped just above.
                if (item.requestId != null) {
                    earlierItems.add(item)
                    continue
                }
                if (item.sessionId.isBlank()) {
                    // A system notification: new while unread and not snoozed.
                    if (item.readAt == null && (item.snoozedUntil ?: 0L) <= now) systemItems.add(item)
                    else earlierItems.add(item)
                    continue
                }
                // Failures surface as failure cards; their lines are history.
                if (item.kind == Kind.Issue) {
                    earlierItems.add(item)
                    continue
                }
                // A line whose session is missing or archived is never fresh, so it goes to
                // history.
                val session = sessions[item.sessionId]
                val isFresh = session != null && !session.inArchive &&
                    item.readAt == null && (item.snoozedUntil ?: 0L) <= now && when (item.kind) {
                        // The status's assignment flag takes precedence. Without a status, a
                        // session assigned through assistant links counts as an assignment only
                        // when it is not itself an assistant. Assignment completions never show as
                        // new.
                        Kind.Done -> session.unread && !(statusOf?.invoke(session)?.isAssignment
                            ?: (AssistantLinks.assignedBy(session.metadata) != null && !Assistants.isAssistant(session)))
                        Kind.Reply, Kind.Person, Kind.Info -> UnreadCounter.unread(session, unreadCounts)
                        else -> true
                    }
                if (isFresh) freshItems.add(item) else earlierItems.add(item)
            }

            // One feed line per session (person lines apart): the latest one.
            val latestPerSession =
                freshItems.groupBy { it.sessionId to (it.kind == Kind.Person) }
                    .map { (_, items) -> items.maxBy { it.at } }
                    .sortedByDescending { it.at }
            // Which source a line lives in — the basis of the filtered views.
            val sources = (latestPerSession + systemItems + earlierItems)
                .associate { it.id to sourceOf(sessions, it) }
            // Lines are grouped by session and by whether they are person lines, so one session
            // can contribute two lines: its latest person line and its latest other line.
            val assistant = latestPerSession.filter { group(sessions, it) == 0 }
            val people = latestPerSession.filter { group(sessions, it) == 1 }
            val agent = latestPerSession.filter { group(sessions, it) == 2 }
            // Resolved request lines sort by their resolution time; all other lines sort by their
            // own time.
            val earlier = earlierItems.sortedByDescending { it.resolvedAt ?: it.at }
            val system = systemItems.sortedByDescending { it.at }
            val channel = channelItems.sortedByDescending { it.at }
            // The current time becomes the model's «new» boundary for every view built on it.
            return InboxModel(decisions, assistant, people, agent, earlier, system, failures, sources, channel, now)
        }

        /** The feed section a line falls into: 0 assistants, 1 people, 2 agents. */
        private fun group(sessions: Map<String, SessionInfo>, item: InboxFeed.Item): Int {
            // A line whose session is unknown goes to the agents section, which matches sourceOf
            // giving Work for it.
            val session = sessions[item.sessionId] ?: return 2
            if (item.kind == Kind.Person || People.isChat(session)) return 1
            return if (Assistants.isAssistant(session)) 0 else 2
        }

        /** Which source a line lives in, for the filtered views. */
        private fun sourceOf(sessions: Map<String, SessionInfo>, item: InboxFeed.Item): Source {
            val s = sessions[item.sessionId]
            return when {
                item.kind == Kind.Person || (s != null && People.isChat(s)) -> Source.People
                // Blank-session lines are system notifications unless they are schedule lines,
                // which go to Work. This matches how counts and forTab split the system list.
                item.sessionId.isBlank() -> if (isScheduleLine(item)) Source.Work else Source.System
                s != null && Assistants.isAssistant(s) -> Source.Assistants
                else -> Source.Work
            }
        }
    }
}
