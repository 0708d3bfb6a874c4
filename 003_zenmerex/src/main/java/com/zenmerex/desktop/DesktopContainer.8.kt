package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.outbox.accountOutbox
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.AgentEvent
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.desktop.node.NodeRemote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DesktopContainer(
    private val headless: Boolean = false,
    private val prefs: AppPrefs,
    private val client: StateFlow<HappierClient?>,
    private val corner: CornerPopups?,
    private val appScope: CoroutineScope,
) {

    private val _outbox = MutableStateFlow<OutboxSender?>(null)
    private var connectionWatch: Job? = null
    private var watcher: AgentEventWatcher? = null
    private val _activeId = MutableStateFlow<String?>(null)

    private fun onEvent(e: AgentEvent) {
        // Events that arrive while no watcher is set are dropped.
        val w = watcher ?: return
        val s = e.session
        val account = _activeId.value
        // This is a lambda, so the assistant is looked up only for messages that show it.
        val who = { w.assistantVoice(s)?.name ?: s.title }
        val from = w.lockedFrom(e)
        if (from != null) {
            // Заблокированный чат: в трей уходит только нейтральное уведомление без содержимого
            if (e is AgentEvent.Done && e.more) return
            if (e is AgentEvent.Message) {
                appScope.launch {
                    val told = runCatching { w.friendNewsToTell(s.id) }.getOrNull()
                    // The account is read before the coroutine suspends, so if the active account
                    // changes while the news is fetched, the locked notice is dropped instead of
                    // shown under the new account.
                    if (told != null && told.messages.isNotEmpty() && _activeId.value == account) {
                        emit(
                            TrayMessage(
                                title = "ZenmeRex",
                                body = AppLock.lockedNotice(from),
                                sessionId = s.id,
                                attention = false,
                                quiet = w.quietFor(s) || e.caughtUp || !w.ringsNow(s.id, calling = told.calling),
                                dedupKey = "locked:${s.id}",
                            ),
                            account,
                        )
                    }
                }
                // Returning here keeps a locked Message from also reaching the immediate neutral
                // emit below, which would show it without the news check.
                return
            }
            emit(
                TrayMessage(
                    title = "ZenmeRex",
                    body = AppLock.lockedNotice(from),
                    sessionId = s.id,
                    attention = w.lockedAttention(e),
                    quiet = w.quietNow(),
                    dedupKey = "locked:${s.id}",
                )
            )
            return
        }
        when (e) {
            is AgentEvent.Request -> {
                // Both parts give "first: second", one part gives just that part, and none gives
                // an empty body.
                val body = listOfNotNull(e.described.first, e.described.second).joinToString(": ")
                // Only permissions carry a requestId, so questions get no request action.
                emit(
                    TrayMessage(
                        title = if (e.isQuestion) "Вопрос · ${s.title}"
                                else "Нужно разрешение · ${s.title}",
                        body = w.preview(body),
                        sessionId = s.id,
                        attention = true,
                        requestId = e.requestId.takeIf { !e.isQuestion },
                        quiet = w.quietNow(),
                        kind = NotifyCategory.Work,
                        assistant = who(),
                    ),
                )
            }
            is AgentEvent.Resolved -> {
                corner?.dismissRequest(s.id, e.requestId)
            }
            is AgentEvent.Shown -> ForegroundChat.chatShown(s.id)
            is AgentEvent.Gone -> {
                corner?.dismissMessages(s.id, e.keys)
                // все сообщения ушли — системный тост этой сессии больше не нужен
                if (e.left.isEmpty() && !headless) WindowsToast.remove(s.id)
            }
            is AgentEvent.Done -> {}
            AgentEvent.Issue -> {
                val (t, b) = AgentEventWatcher.issueText(
                    s,
                    client.value?.continuesByItself(s) ?: false,
                )
                emit(
                    TrayMessage(
                        title = t,
                        body = w.preview(b),
                        sessionId = s.id,
                        attention = true,
                        quiet = w.quietNow(),
                        kind = NotifyCategory.Work,
                        assistant = who(),
                    ),
                )
            }
            is AgentEvent.Message -> appScope.launch {
                val told = runCatching { w.friendNewsToTell(s.id) }.getOrNull()
                    ?: return@launch
                // Same guard as the locked branch: a failed fetch, no new messages, or an account
                // switch during the fetch all end without a tray message.
                if (told.messages.isEmpty() || _activeId.value != account) return@launch
                emit(
                    TrayMessage(
                        title = s.title,
                        body = w.preview(told.messages.joinToString("\n") { it.item.text }),
                        sessionId = s.id,
                        attention = true,
                        quiet = w.quietFor(s) || e.caughtUp || !w.ringsNow(s.id, calling = told.calling),
                        kind = NotifyCategory.Work,
                    ),
                    account,
                )
            }
            is AgentEvent.Journal -> appScope.launch {
                val out = runCatching { w.chatShown(s.id) }.getOrNull() ?: return@launch
                if (out.quotes.isEmpty() || _activeId.value != account) return@launch
                // trim() removes the leading space when the session title is empty.
                emit(
                    TrayMessage(
                        title = "«${s.title}» озаботился".trim(),
                        body = w.preview(out.quotes.joinToString("\n") { it.text }),
                        sessionId = s.id,
                        attention = true,
                        quiet = w.quietForError(s, null),
                        kind = NotifyCategory.Work,
                    ),
                    account,
                )
            }
            is AgentEvent.PeerHold -> emit(
                TrayMessage(
                    title = "Сообщение из чата «${e.sender}» · ${s.title}",
                    body = w.preview(e.preview),
                    sessionId = s.id,
                    attention = true,
                    requestId = e.requestId,
                    quiet = w.quietNow(),
                    kind = NotifyCategory.Work,
                    assistant = who(),
                ),
            )
        }
    }

    /**
     * The old watch is cancelled and the old outbox stopped before the new one is built, so two
     * senders never run at once. The new outbox is published and started before its watch is
     * launched.
     */
    private fun startOutbox(client: HappierClient, account: String) {
        connectionWatch?.cancel()
        _outbox.value?.stop()
        val outbox = accountOutbox(appScope, client, prefs, account)
        _outbox.value = outbox
        outbox.start()
        connectionWatch = appScope.launch { client.watchOutbox(outbox) }
    }

    /**
     * This is lazy because ActionLinks gets this container and is built only on first use.
     */
    val actionLinks: ActionLinks by lazy {
        ActionLinks(this)
    }

    private val remoteNoticeButtons: List<Pair<String, String>> by lazy {
        actionLinks.remoteNoticeButtons()
    }

    // Число со словом «действие» в нужной форме
    private fun actions(n: Int): String {
        // For example, 1 and 21 give "действие", 2 and 34 give "действия", 11, 12 and 25 give
        // "действий". A negative n has a negative remainder, so it always gets "действий".
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "действие"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "действия"
            else -> "действий"
        }
        return "$n $word"
    }

    internal fun ownMachineId(): String? {
        // Значение кэшируется на минуту, чтобы не читать файл CLI при каждом вызове
        ownMachine?.let { (at, id) ->
            if (System.currentTimeMillis() - at < 60_000L) return id
        }
        // A failed or empty read is cached as null too, so the file is not read again for a
        // minute.
        val id = runCatching { NodeRemote.readCliLink(DesktopPaths.cliHome, null)?.machineId }.getOrNull()
        ownMachine = System.currentTimeMillis() to id
        return id
    }

    @Volatile
    private var ownMachine: Pair<Long, String?>? = null

    @Volatile
    var openNotified: ((String) -> Boolean)? = null
}
