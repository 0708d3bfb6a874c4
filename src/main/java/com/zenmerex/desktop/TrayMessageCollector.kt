package com.zenmerex.desktop

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.AppLog

import java.awt.Frame
import java.net.URLEncoder

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each decided tray message: a floating window may take it first, then the corner popups,
 * and otherwise a native toast or the tray notice. Flashes the taskbar for new messages and
 * remembers the last notified session.
 */
internal class TrayMessageCollector(
    private val container: DesktopContainer,
    private val tray: DesktopTray,
    private val floatingDelegate: MutableState<FloatingAssistantFleet?>,
    private val frameDelegate: MutableState<Frame?>,
    private val lastNotifiedDelegate: MutableState<Pair<String, Long>?>,
) : FlowCollector<TrayMessage> {
    override suspend fun emit(decided: TrayMessage) {
        // A null result from beforeShowing ends here: no corner, toast, tray notice, taskbar flash
        // or lastNotified update.
        val message = container.beforeShowing(decided) { floatingDelegate.value?.offer(it) ?: false } ?: return
        // route stays null when corner notices are off, there is no corner, or its offer gives no
        // route; null falls through to the toast path.
        val route =
            if (container.desktopPrefs.cornerNotices) {
                container.corner?.offer(message)?.route
            } else {
                null
            }
        if (route == null) AppLog.i("Corner", "toast — the corner's windows are off")
        if (route == null) container.corner?.noteToast(message)
        if (route == CornerStack.Route.Corner || route == CornerStack.Route.Drop) {
            // The corner handles it; no toast or tray notice.
        } else {
            if (container.desktopPrefs.nativeNotifications) {
                // The session id is URL-encoded so characters like & or = cannot break the query
                // in any of the links below.
                val q = "session=${URLEncoder.encode(message.sessionId, "UTF-8")}"
                val request = message.requestId
                val actions =
                    request?.let { rid ->
                        val e = "&request=${URLEncoder.encode(rid, "UTF-8")}"
                        // Peer requests are accepted, other requests are allowed.
                        listOf(
                            (if (rid.startsWith("peer:")) "Принять" else "Разрешить") to container.actionLinks.sign("zenmerex://allow?$q$e"),
                            "Отклонить" to container.actionLinks.sign("zenmerex://deny?$q$e"),
                        )
                    } ?: emptyList()
                // With update set the toast is not a popup and the trailing callback skips the
                // tray notice, so updates stay quiet.
                WindowsToast.show(
                    title = message.title,
                    text = message.text,
                    // Without a link of its own the toast opens the session.
                    open = message.link ?: "zenmerex://open?$q",
                    buttons = actions,
                    silent = message.quiet,
                    picture = message.icon,
                    tag = message.tag,
                    popup = !message.update,
                ) { if (!message.update) tray.notify(message.title, message.text, message.attention) }
            } else if (!message.update) {
                tray.notify(message.title, message.text, message.attention)
            }
        }
        // Updates do not flash the taskbar. Session and time are still recorded for every message
        // that gets this far, including updates and corner drops.
        if (!message.update) frameDelegate.value?.let(TaskbarFlash::flash)
        lastNotifiedDelegate.value = message.sessionId to System.currentTimeMillis()
    }
}
