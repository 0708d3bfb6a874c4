package com.zenmerex.desktop

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.AgentEvent
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.NotificationThreads
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.inAppNotify

/** Per-account container.emit (tray/overlay) when an agent finishes. Reuses the shared
 *  AgentEventWatcher: a voiced assistant line goes in-app or to the tray as an Assistants notice,
 *  everything else becomes a Work "Done" notice. */
internal class AgentDoneNotifier(
    private val e: AgentEvent, private val container: DesktopContainer,
    private val account: String, private val w: AgentEventWatcher, private val s: SessionInfo,
) {
    /**
     * Posts at most one notice per call: an in-app banner, a voiced Assistants tray message, or a
     * Work notice.
     */
    suspend operator fun invoke() {
        // Throws ClassCastException if the event is not Done.
        val done = e as AgentEvent.Done
        // Nothing on failure; otherwise the replies the watcher says to tell (a lookup error counts as none).
        val replies: List<ChatItem.AgentText> =
            if (done.failed) emptyList()
            else runCatching { w.repliesToTell(s, !done.more) }.getOrElse { emptyList() }
        // A mid-run update with nothing new to tell posts nothing.
        if (done.more && replies.isEmpty()) return
        // Mid-run and caught-up events count as updates. They get no new in-app banner, and the
        // tray gets more = true.
        val update = done.more || done.caughtUp
        val last = replies.lastOrNull()
        // Only the active account notifies.
        if (container._activeId.value != account) return
        val hidden = container.lock.contentHidden()
        // Thread history is recorded only for the active account and before any early return, so
        // it is kept even when no banner shows.
        for (r in replies) AgentEventWatcher.assistantLine(r)
            ?.let { c -> NotificationThreads.add(s.id, c) }
        val vo = w.assistantVoice(s)
        val reply = AgentEventWatcher.assistantLine(last)
        // The voiced path needs a voice, success and a last reply that is an assistant line.
        if (vo != null && !done.failed && reply != null) {
                val inApp = !hidden && w.inApp(s) && !container.cornerOn()
                // This returns even for updates, so an in-app chat never also reaches the tray.
                if (inApp) { if (!update) w.showInApp(s, vo.name, reply, null, vo.pack); return }
                // In-app banners switched off: nothing to show.
                if (!hidden && w.inApp(s) && !container.prefs.inAppNotify.banner) return
                container.emit(
                    TrayMessage(
                        vo.name,
                        // Preview lists the assistant lines newest first.
                        newestFirst(s.id) { w.preview(s, it) }, s.id,
                        attention = false,
                        quiet = w.quietFor(s),
                        icon = AvatarFiles.of(vo),
                        tag = s.id,
                        update = update,
                        latest = w.preview(s, reply),
                        fresh = replies.count { AgentEventWatcher.assistantLine(it) != null },
                        texts = replies.mapNotNull { AgentEventWatcher.assistantLine(it) }.map { w.preview(s, it) },
                        textKeys = replies.filter { AgentEventWatcher.assistantLine(it) != null }.map { it.key },
                        textTimes = replies.filter { AgentEventWatcher.assistantLine(it) != null }.map { it.createdAt },
                        assistant = true, pack = vo.pack,
                        previewBy = NotifyCategory.Assistants /* assistant voice line = Assistants */,
                        from = vo.name,
                    ), account)
                return
            }
        // Fallback Work notice. On failure the replies are already empty, so replyCount is 0.
        val (title, text) = AgentEventWatcher.doneText(s, done.failed, last)
        container.emit(
            TrayMessage(title, doneToastBody(s.id, !done.failed && replies.isNotEmpty(), w.preview(text)) { w.preview(it) }, s.id, attention = done.failed,
                quiet = w.quietNow(),
                tag = s.id,
                update = update,
                latest = w.preview(text),
                fresh = replies.size,
                // All new agent lines.
                texts = if (done.failed) emptyList() else replies.map { w.preview(AgentEventWatcher.doneText(s, false, it).second) },
                textKeys = if (done.failed) emptyList() else replies.map { it.key },
                textTimes = if (done.failed) emptyList() else replies.map { it.createdAt },
                assistant = false,
                previewBy = NotifyCategory.Work, from = s.title,
            ), account)
    }
}
