package com.zenmerex.desktop

import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.notify.NotificationThreads

/**
 * 3 * 60 * 1000 = 180,000 ms, that is three minutes.
 */
private const val NODE_NOT_TAKEN_MS = 3L * 60 * 1000

/**
 * The banner shown instead of [notice] while the app is locked: the app title,
 * the lock notice naming the sender (or the title when there is no sender),
 * the same chat and a tag per chat.
 */
private fun lockedNotice(notice: TrayMessage): TrayMessage = TrayMessage(
    title = "ZenmeRex",
    text = AppLock.lockedNotice(notice.from ?: notice.title),
    sessionId = notice.sessionId,
    attention = notice.attention,
    quiet = notice.quiet,
    tag = "locked:${notice.sessionId}",
)

/**
 * [m] stamped with [account], the lock state, the chat's read count and the
 * preview consent as they are now, or null to drop it.
 */
fun stamped(m: TrayMessage, account: String?, now: ShowNow): TrayMessage? {
    // while locked, a message with a preview becomes the locked notice;
    // updates to such a message are dropped
    val m = if (!now.locked || m.previewBy == null) {
        m
    } else {
        // Dropping an update keeps the locked notice already shown from being replaced by one that
        // carries the real text.
        if (m.update) return null
        lockedNotice(m)
    }
    // An empty session id counts as no chat, so the read mark falls back to 0.
    val session = m.sessionId.ifEmpty { null }
    return m.copy(
        stamp = TrayMessage.Stamp(
            account = account,
            locked = now.locked,
            readMark = session?.let { now.readCount(it) } ?: 0L,
            previewOn = m.previewBy?.let { now.preview(it) } ?: true,
        ),
    )
}

/**
 * Whether [m] may still be shown: a stamp is re-checked against now; a
 * message without a stamp skips those checks.
 */
fun showable(m: TrayMessage, now: ShowNow): TrayMessage? {
    val tr = m.stamp
    val session = m.sessionId.ifEmpty { null }
    if (tr != null) {
        if (tr.account != now.account) return null
        // A stamp made while locked stays valid after unlocking, but one made while unlocked is
        // dropped once the app locks.
        if (!tr.locked && now.locked) return null
        // A read count that changed since stamping means the chat was read, so the message is no
        // longer shown.
        if (session != null && now.readCount(session) != tr.readMark) return null
        // Drops the message if preview consent was on when stamped and has since been withdrawn.
        if (tr.previewOn && m.previewBy != null && !now.preview(m.previewBy)) return null
    }
    // No banner for a chat that is already on screen.
    if (session != null && now.onScreen(session)) return null
    if (now.locked && m.previewBy != null) {
        // the same locked notice the stamped path shows
        return if (m.update) null else lockedNotice(m)
    }
    return if (m.previewBy != null && !now.preview(m.previewBy)) {
        // The masked text also replaces every entry of texts, so the line count stays the same but
        // no content shows.
        val masked = "Откройте приложение, чтобы посмотреть"
        m.copy(
            text = masked,
            preview = masked,
            texts = m.texts.map { masked },
        )
    } else {
        m
    }
}

/**
 * The showable form of [m] when [offer] does not take it, else null.
 */
fun presentationNotice(m: TrayMessage, now: ShowNow, offer: (TrayMessage) -> Boolean): TrayMessage? {
    val verified = showable(m, now) ?: return null
    // When offer returns true it has taken the message, so nothing is returned to show.
    return if (offer(verified)) null else verified
}

/**
 * The newest three lines of [sessionId], newest first, each passed through
 * [preview].
 */
fun newestFirst(sessionId: String, preview: (String) -> String): String =
    NotificationThreads.lines(sessionId)
        .takeLast(3)
        .asReversed()
        .joinToString("\n") { preview(it.text) }

/**
 * The body of a done toast: the newest lines first when [told], else
 * [fallback]; also [fallback] when those lines are blank.
 */
fun doneToastBody(
    sessionId: String,
    told: Boolean,
    fallback: String,
    preview: (String) -> String,
): String = if (!told) {
    fallback
} else {
    newestFirst(sessionId, preview).ifBlank { fallback }
}
