package com.zenmerex.app.ui.sessions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.People as PeopleIcon
import androidx.compose.material.icons.outlined.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.SettingsSection
import com.zenmerex.app.ui.SettingsSectionGroup
import com.zenmerex.app.ui.SettingsSectionMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun InboxMenu(
    model: InboxModel,
    tab: InboxModel.Tab,
    onTab: (InboxModel.Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tab the model does not offer is shown as All.
    val current = if (tab in model.tabs) tab else InboxModel.Tab.All
    val sections = model.tabs.map { t ->
        SettingsSection(
            key = t.name,
            title = t.title,
            icon = t.icon,
            badge = model.count(t),
        )
    }
    val groups = listOf(SettingsSectionGroup(null, sections))
    // Keys are tab names, so valueOf maps them back; remember keeps one lambda until onTab
    // changes.
    val select: (String) -> Unit = remember(onTab) { { key -> onTab(InboxModel.Tab.valueOf(key)) } }
    SettingsSectionMenu(
        groups = groups,
        current = current.name,
        onSelect = select,
        modifier = modifier,
        footnote = "Входящие",
    )
}

private val InboxModel.Tab.icon: ImageVector
    get() = when (this) {
        InboxModel.Tab.All -> Icons.Outlined.Inbox
        InboxModel.Tab.People -> Icons.Outlined.PeopleIcon
        InboxModel.Tab.Assistants -> Icons.Outlined.AutoAwesome
        InboxModel.Tab.Work -> Icons.Outlined.Work
        InboxModel.Tab.News -> Icons.Outlined.Campaign
    }

private fun runBusy(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    key: String,
    block: suspend () -> Unit,
) {
    // Set before launching, so the busy state shows at once; it is cleared after success or
    // failure because runCatching catches the error.
    busy.value = key
    scope.launch {
        // The error is only set here, never cleared on success.
        runCatching { block() }.onFailure { error.value = ErrorText.of(it, "Ошибка") }
        busy.value = null
    }
}

/** Подпись источника: имя ассистента или тип агента, затем хост машины. */
private fun sourceOf(client: HappierClient, s: SessionInfo): String = listOfNotNull(
    if (Assistants.isAssistant(s)) Assistants.nameOf(client.accountSettings.value, s) else s.agent?.title,
    s.machineId?.let { client.machines.value[it]?.host },
).joinToString(" · ")

/** Открыть пункт: канал — ссылкой, сессию — чатом, расписание — его экраном,
 *  остальное — страницей настроек. */
private fun openItem(
    item: InboxFeed.Item,
    onOpen: (String) -> Unit,
    uriHandler: UriHandler,
    scope: CoroutineScope,
    onOpenSettings: (String?) -> Unit,
    onOpenSchedule: suspend (InboxFeed.Item?) -> Unit,
) {
    // Order matters: a Channel item opens its link even if it has a session id, and a session id
    // wins over a schedule target.
    when {
        item.kind == InboxFeed.Kind.Channel -> item.target?.let { link ->
            runCatching { uriHandler.openUri(link) }
        }
        item.sessionId.isNotBlank() -> onOpen(item.sessionId)
        item.target?.startsWith("schedule:") == true -> scope.launch {
            onOpenSchedule(item)
        }
        // A schedule run with no schedule target opens the schedule screen with no item.
        item.id.startsWith("run:") && item.from == "Расписание" -> scope.launch {
            onOpenSchedule(null)
        }
        else -> onOpenSettings(settingsPageOf(item.target))
    }
}
