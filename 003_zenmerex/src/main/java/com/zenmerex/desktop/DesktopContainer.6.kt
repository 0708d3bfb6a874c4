package com.zenmerex.desktop

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.node.linkNode
import com.zenmerex.desktop.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DesktopContainer {
    private val desktopPrefs: DesktopPrefs

    private val _client = MutableStateFlow<HappierClient?>(null)
    private val client = _client.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch, such as a module update, from cancelling the rest of
     * the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val appUpdater: AppUpdater
    private val appInstall: InstallWhenFree

    /** Ключи опубликованных линий модулей — "module:<id>". */
    private var moduleLines = setOf<String>()

    private fun publishAppLine() {
        val wait = appInstall.waiting.value as InstallWhenFree.Wait
        // Подтверждение нужно, когда ждём агентов или узел просит
        // подтвердить либо переключиться сейчас.
        val destructive = wait == InstallWhenFree.Wait.Agents ||
            (wait == InstallWhenFree.Wait.Along && nodeModel()?.action.let {
                it == NodeUpdateView.Action.ConfirmNow || it == NodeUpdateView.Action.SwitchNow
            })
        // The SwitchNow label applies only while waiting along with the node; every other case
        // gets the interrupt label.
        val action = when {
            wait != InstallWhenFree.Wait.Along -> "Прервать и обновить"
            nodeModel()?.action == NodeUpdateView.Action.SwitchNow ->
                "Обновить сейчас"
            else -> "Прервать и обновить"
        }
        UpdateNotices.set(id = "app", item = AppUpdater.line(
            app = appUpdater.status.value,
            version = PlatformInfo.versionName,
            waitLabel = appInstall.note(),
            onCheck = appUpdater::checkNow,
            onGetReady = ::handleInstallerFile,
            onInstall = { appInstall.request(allowBusy = true) },
            allowBusy = {
                agentsAnsweringHere() ||
                    nodeModel()?.action == NodeUpdateView.Action.ConfirmNow
            },
            confirmBusy = destructive,
            answering = {
                // Список из модели узла; пуст или модели нет — локальная проба.
                nodeModel()?.answering
                    ?.takeIf { it.isNotEmpty() } ?: agentsAnsweringNames()
            },
            tickerLabel = action,
            onTick = { appInstall.request() },
        ))
    }

    /** Публикует линию на каждый установленный модуль с доступным обновлением
     *  и гасит линии модулей, которых больше нет. */
    private suspend fun publishModuleLines() {
        val c = client.value
        val id = ownMachineId()
        // Без клиента или id машины модулей нет — все прежние линии гасим.
        // Ответ статуса не Ok — линии не трогаем.
        val modules = if (c != null && id != null) {
            (NodeModules.status(c, id) as? NodeModules.Status.Ok)?.modules ?: return
        } else {
            emptyList()
        }
        // The filter keeps only modules with a non-null availableVersion, which the !! below
        // relies on.
        val lines = modules.filter {
            it.installed && it.updateAvailable && it.availableVersion != null
        }.associate { m ->
            "module:${m.id}" to UpdateNotices.Item(
                id = "module:${m.id}",
                title = m.title,
                latest = m.availableVersion!!,
                notes = m.notes,
                pendingProgress = m.takeIf { it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking }
                    ?.let(NodeModules::progressLine),
                onUpdate = if (m.canUpdate && c != null && id != null) {
                    { appScope.launch { publishModuleLinesUpdate(c, id, m, appInstall) }; Unit }
                } else null,
            )
        }
        (moduleLines - lines.keys).forEach { UpdateNotices.set(it, null) }
        lines.forEach { (k, v) -> UpdateNotices.set(k, v) }
        moduleLines = lines.keys
    }

    // Заметка центра обновлений по статусу обновления приложения; в Idle её нет.
    private fun updateNote(st: AppUpdater.Status): UpdateCenter.Note? = when (st.phase) {
        AppUpdater.Phase.Idle -> null
        AppUpdater.Phase.Checking -> UpdateCenter.Note(
            message = "Проверяем…",
            actionLabel = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        // Example: latest 2.1, progress 40, message null gives "Скачиваю 2.1 · 40%".
        AppUpdater.Phase.Downloading -> UpdateCenter.Note(
            message = "Скачиваю ${st.latest}${st.progress?.let { " · $it%" } ?: ""}" +
                st.message?.let { ". $it" }.orEmpty(),
            actionLabel = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        AppUpdater.Phase.Ready -> UpdateCenter.Note(
            message = st.message ?: "Готова версия ${st.latest}",
            actionLabel = "Установить и перезапустить",
            kind = UpdateCenter.Kind.Info,
            onAction = { appInstall.request() },
        )
        AppUpdater.Phase.Installing -> UpdateCenter.Note(
            message = "Устанавливаю ${st.latest} — ZenmeRex перезапустится",
            actionLabel = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        AppUpdater.Phase.Failed -> UpdateCenter.Note(
            message = st.message ?: "Не удалось проверить обновления",
            actionLabel = "Повторить",
            kind = UpdateCenter.Kind.Failed,
            onAction = appUpdater::checkNow,
        )
    }

    /** Включает агентов на этой машине для [expectedClient]. Если учётная
     *  запись сменилась или входа нет — бросает IllegalStateException. */
    suspend fun enableAgentsHere(
        expectedClient: HappierClient? = _client.value,
    ) {
        // Compared by reference, so a new client with the same credentials still counts as a
        // different account; the default argument captures the client at call time.
        if (expectedClient !== _client.value)
            error("Учётная запись изменилась")
        val creds = expectedClient?.creds ?: error("Сначала войдите в аккаунт")
        linkNode(creds)
        // Пока шла привязка, учётная запись могла смениться.
        if (expectedClient !== _client.value)
            error("Учётная запись изменилась")
        // Preferences change only after linkNode returned and the account is unchanged; if
        // linkNode throws, nothing is stored.
        desktopPrefs.setAgentsHere(true)
        desktopPrefs.initialNodeApplied = true
        reconcileNode()
    }

    suspend fun disableAgentsHere() {
        // Preferences are written before reconcileNode so it sees the new setting.
        desktopPrefs.setAgentsHere(false)
        desktopPrefs.initialNodeApplied = true
        reconcileNode()
    }

}
