/*
 * Fetches a friend's pending messages and, for the active account only, either shows the newest
 * one in the app or threads every message and emits one tray message. When content is visible and
 * the session is in the app, the tray is used only if the corner is on and in-app banners are
 * enabled.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.AgentEvent
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.NotificationThreads
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.inAppNotify

/**
 * Tells the desktop about a friend's messages in [session]: in the app while it is showing,
 * otherwise as notification threads and a tray message for [account].
 */
internal suspend fun notifyFriendMessage(
    watcher: AgentEventWatcher,
    session: SessionInfo,
    container: DesktopContainer,
    account: String,
    event: AgentEvent.Message,
) {
    // A failed lookup is logged by its exception class name only, then treated like having no
    // news.
    val status = runCatching { watcher.friendNewsToTell(session.id) }
    status.exceptionOrNull()?.let {
        AppLog.w("Desktop", "a friend's message was not told: ${it.javaClass.simpleName}")
    }
    val news = status.getOrNull()
    val messages = news?.messages.orEmpty()
    // The last message counts as the newest; with no messages, nothing is told.
    val fresh = messages.lastOrNull() ?: return
    val title = watcher.friendName(session, fresh)
    // Only the account that is currently active is notified.
    if (container._activeId.value != account) return
    val hidden = container.lock.contentHidden()
    if (!hidden && watcher.inApp(session) && !container.cornerOn()) {
        // A caught-up event skips the popup but still returns, so no tray message follows.
        if (!event.caughtUp) {
            watcher.showInApp(session, title, watcher.friendLine(session, fresh), fresh.fromId, null)
        }
        return
    }
    if (!hidden && watcher.inApp(session) && !container.prefs.inAppNotify.banner) {
        return
    }

    // Every message gets a thread entry; a timestamp of zero or less falls back to now, e.g. at =
    // 0 uses the current time.
    for (message in messages) {
        NotificationThreads.add(
            session.id,
            watcher.friendLine(session, message),
            message.at.takeIf { it > 0L } ?: System.currentTimeMillis(),
            message.id,
        )
    }
    val tray = newestFirst(session.id) { watcher.preview(session, it) }
    // Only a ringing session sounds; the others are told quietly.
    val ringTray = !watcher.quietFor(session) &&
        watcher.ringsNow(session.id, calling = news?.calling ?: false)
    // texts, textKeys and textTimes hold one entry per message at the same index, and fresh is
    // their count; textTimes keeps the raw timestamps.
    container.emit(
        TrayMessage(
            title, tray, session.id, false,
            quiet = !ringTray,
            tag = session.id,
            update = event.caughtUp,
            latest = watcher.preview(session, watcher.friendLine(session, fresh)),
            fresh = messages.size,
            texts = messages.map { watcher.preview(session, watcher.friendLine(session, it)) },
            textKeys = messages.map { it.id },
            textTimes = messages.map { it.at },
            personId = fresh.fromId,
            previewBy = NotifyCategory.of(session, container._client.value?.accountSettings?.value),
            from = title,
        ),
        account,
    )
}
