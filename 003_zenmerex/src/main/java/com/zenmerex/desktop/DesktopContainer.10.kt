package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.PackageWatch
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.WorkNotice
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.RelayHost
import com.zenmerex.desktop.node.RemoteAccess
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopContainer(
    private val headless: Boolean,
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
) {
    val inbox = ShellInbox()

    private val _client = MutableStateFlow<HappierClient?>(null)
    /**
     * Headless runs have no corner popups, so every use goes through a null check.
     */
    private val corner: CornerPopups? =
        if (headless) null else CornerPopups(this)
    private var watcher: AgentEventWatcher? = null
    private val _activeId = MutableStateFlow<String?>(null)
    private val remoteNotices = RemoteAccess.NoticeThrottle()

    /** Shows a work notice, but only while [client] and [accountId] are still the active ones. */
    private fun onWorkNotice(client: HappierClient, accountId: String, notice: WorkNotice) {
        val s = client.sessions.value[notice.sessionId]
        // Read once into a local so the check and the calls below all use the same watcher, even
        // if the field changes meanwhile.
        val w = watcher
        // Drops notices from a client or account that has since been replaced, and from sessions
        // that no longer exist, so a late notice never shows under the wrong account.
        if (_client.value === client && _activeId.value == accountId && s != null &&
            w != null && w.workNoticeAllowed(s)
        ) {
            // Without a voice, the session title serves as both sender name and avatar name.
            val voice = w.assistantVoice(s)
            emit(
                TrayMessage(
                    from = voice?.name ?: s.title,
                    text = w.preview(s, notice.text),
                    chatId = s.id,
                    isGroup = false,
                    quiet = w.quietFor(s) || w.quietNow(),
                    sessionId = s.id,
                    rowIds = listOf(notice.rowId),
                    fromAssistant = true,
                    voicePack = voice?.pack,
                    category = NotifyCategory.Assistants,
                    avatarName = voice?.name ?: s.title,
                    workNotice = notice,
                ),
                accountId
            )
        }
    }

    private fun onChatGone(sid: String) {
        WindowsToast.remove(sid)
        corner?.dismissChat(sid)
    }

    /** Shows a notice from a person; returns an error text when this computer shows no notifications. */
    private fun onPersonNotice(title: String, text: String): String? =
        if (headless) {
            "уведомления на этом компьютере выключены"
        } else {
            emit(
                TrayMessage(
                    from = title,
                    text = text,
                    chatId = "",
                    isGroup = false,
                    quiet = false,
                    category = NotifyCategory.People,
                    avatarName = title,
                )
            )
            // Null means the notice was shown.
            null
        }

    private fun onPackageEvent(e: PackageWatch.PackageEvent) {
        emit(
            TrayMessage(
                from = e.title,
                text = e.text,
                chatId = "",
                isGroup = false,
                quiet = true,
                action = "zenmerex://packages",
            )
        )
    }

    private fun previewOn(category: NotifyCategory): Boolean =
        categoryNotify(prefs, category).preview

    /** No message is held back before showing. */
    private fun holdNothing(m: TrayMessage): Boolean = false

    private fun onRemoteRequest(r: RemoteAccess.Request) {
        // Each button signs its own link, the request id plus allow=1 or allow=0.
        val base = "zenmerex://remote-access?request=${r.id}"
        AppLog.i("RemoteAccess", "asking: ${r.what}")
        WindowsToast.show(
            "Разрешить удалённый доступ?",
            RemoteAccess.describe(r.what, r.detail) +
                " — запрос с другого устройства вашего аккаунта. Без ответа за минуту — отказ.",
            "zenmerex://packages",
            listOf(
                "Разрешить" to actionLinks.sign("$base&allow=1"),
                "Отклонить" to actionLinks.sign("$base&allow=0"),
            ),
            false,
            tag = "remote-${r.id}",
            onFailed = { AppLog.w("RemoteAccess", "the request could not be shown") },
        )
    }

    private fun onRemoteEvent(e: RemoteAccess.Event) {
        AppLog.i("RemoteAccess", "${e.what}: ${e.outcome}${e.via?.let { " via $it" } ?: ""}")
        // Choices made on this PC get no notice.
        if (e.outcome == "allowed on the PC" || e.outcome == "refused on the PC") return
        // Nothing is shown when the user turned these notices off or the throttle refuses this
        // one.
        if (!desktopPrefs.remoteAccessNotices || !remoteNotices.offer()) return
        // Name the session by its title.
        val chat = e.via?.let { _client.value?.sessions?.value?.get(it)?.title }
        // With no client the inbox entry is skipped, but the toast below still shows.
        _client.value?.inbox?.addSystem(
            id = "remote:${System.currentTimeMillis()}",
            title = "Удалённый доступ к этому компьютеру",
            text = "${RemoteAccess.describe(e.what, e.detail, chat)} — ${RemoteAccess.outcomeText(e.outcome)}",
            kind = "security", unread = true,
        )
        WindowsToast.show(
            "Удалённый доступ к этому компьютеру",
            "${RemoteAccess.describe(e.what, e.detail, chat)} — ${RemoteAccess.outcomeText(e.outcome)}",
            "zenmerex://packages",
            remoteNoticeButtons,
            false,
            tag = "remote-access",
            onFailed = { AppLog.w("RemoteAccess", "the notice could not be shown") },
        )
    }

    data class ContourView(val relay: RelayHost.State, val signedIn: Boolean, val publicUrl: String)

    data class NodeView(
        val state: NodeHost.State,
        val version: String?,
        val by: String?,
        val serviceAlive: Boolean,
        val relay: RelayHost.State = RelayHost.State(),
    )
}
