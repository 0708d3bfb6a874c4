package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.tileFill

/** Экран прав ассистента: клетка, места (личный чат, игры, группы) и открытые листы. */
@Composable
fun AssistantRightsPage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    online: Boolean,
    /** Куда ведут клики на этом экране. */
    navigation: RightsNavigation,
    onBack: () -> Unit,
    /** Перейти к выбору модели. */
    onModel: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    val session = assistant.session
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    val assistantKey = Assistants.avatarKey(session)
    // группы, в которых состоит ассистент
    val roomGroups = remember(settings, sessions, assistant, me, names) {
        teamGroupsOf(settings, sessions.values, assistant).map { chat ->
            val group = People.chatName(chat, me?.id, names)
            RightsPlace(
                id = AssistantWindows.groupPlace(chat.id),
                title = "Группа «$group»",
                icon = Icons.Outlined.Groups,
                hue = Hue.Violet,
                windowsWords = groupWindowsWords(chat.id, assistant.name),
                subtitle = group,
            )
        }
    }
    val places = listOf(
        RightsPlace(null, "Личный чат", Icons.AutoMirrored.Outlined.Chat, Hue.Blue),
        RightsPlace(
            "game", "Игры", Icons.Outlined.SportsEsports, Hue.Orange,
            windowsWords = gameWindowsWords(assistant.name),
        ),
    ) + roomGroups
    val destination = navigation.destination
    // This is null when no place has the destination's id, for example a group the assistant is no
    // longer in. The title then falls back to "Место".
    val open = (destination as? RightsDestination.Place)?.let { v -> places.firstOrNull { place -> place.id == v.id } }
    val subpage = when (destination) {
        is RightsDestination.Home -> AssistantPage.Rights.title
        is RightsDestination.Cage -> "Клетка"
        is RightsDestination.Attention -> "Требует внимания"
        is RightsDestination.Questions -> "Когда спрашивает"
        is RightsDestination.Place -> open?.title ?: "Место"
    }

    // прокрутка на каждом экране своя
    val scrollState = key(destination) { rememberScrollState() }

    val provider = session.agent in AssistantEngine.PROVIDERS
    // The cage is only read for agents in the provider list. For other agents the status, the
    // issues and the folder controls all see null.
    val cage = if (provider) rememberAssistantSandbox(client, session, online) else null
    val health = cage?.status
    val requests = remember(health) { RightsIssue.from(health) }
    val hue = open?.hue ?: if (destination == RightsDestination.Questions) Hue.Pink else null
    // с главной страницы экран, у которого есть onClose, закрывают крестиком, а не стрелкой назад
    PageBar(
        subpage,
        if (onClose != null && destination == RightsDestination.Home) null else onBack,
        hue?.let { Modifier.background(tileFill(it.color())) } ?: Modifier,
        true,
    ) {
        if (onClose != null) {
            IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть") }
        }
    }
    // The coloured strip under the bar appears only after the page is scrolled down from the top.
    if (hue != null && scrollState.value > 0) {
        Row(Modifier.fillMaxWidth().height(2.dp).background(hue.color()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {}
    }
    val host = machines[session.machineId]?.host ?: session.host
    // Both sheets are keyed to the session id, so switching assistant closes any open sheet.
    var pathOpen by remember(session.id) { mutableStateOf(false) }
    var opened by remember(session.id) { mutableStateOf<RightsIssue?>(null) }
    // Without an avatar key, answering after questions is treated as off.
    val mode = assistantKey?.let { o -> Assistants.answerModeOf(settings, o) } ?: Assistants.AnswerMode.Off
    // The news tile appears only when a place page was opened from an issue.
    if (destination is RightsDestination.Place && destination.issue != null) {
        Group(modifier = Modifier.padding(horizontal = 16.dp)) { newsPlaceTile(navigation) }
    }
    SettingsPageColumn(scrollState = scrollState) {
        when (destination) {
            is RightsDestination.Home -> RightsPage(places, assistantKey, cage, online, provider, requests, navigation,
                onFolderPicker = { pathOpen = true }, onIssue = { opened = it })
            is RightsDestination.Cage -> CageRightsPage(cage, online, host)
            is RightsDestination.Attention -> IssuesPage(requests, navigation) { opened = it }
            is RightsDestination.Questions -> AfterQuestionsPage(client, session, assistant, assistantKey, settings, mode)
            is RightsDestination.Place -> PlaceRightsPage(client, session, open, assistantKey, settings, online)
        }
    }
    if (pathOpen) {
        // Folder controls stay off while the cage status is unknown.
        RightsPathSheet(client, session, places, folderControls = (health?.folderControls == true)) {
            pathOpen = false
        }
    }
    opened?.let { went ->
        // «личка» — личный чат (id места null), «группа …» — место группы
        val jump = went.where?.takeUnless { it == "личка" }?.replaceFirst("группа ", "group:")
        // Without the non-null check, an issue with no place would get a null jump and match the
        // personal chat, whose id is also null.
        val target = places.firstOrNull { it.id == jump }?.takeIf { went.where != null }
        val place = target?.title ?: rightsIssuePlace(went.where)
        // The checks run in order, so an issue that needs a model opens model selection even when
        // its kind is Cage or Computer.
        val action: (() -> Unit)? = when {
            // The sheet is cleared first, so it is not still open when the user comes back from
            // the next screen.
            went.needsModel -> { { opened = null; onModel() } }
            went.kind == RightsIssue.Kind.Cage || went.kind == RightsIssue.Kind.Computer -> {
                { opened = null; navigation.open(RightsDestination.Cage) }
            }
            // Folder and module issues get a jump button only when their place is still in the
            // list. Otherwise the sheet is shown with no action.
            target != null && (went.kind == RightsIssue.Kind.Folder || went.kind == RightsIssue.Kind.Module) -> {
                { opened = null; navigation.open(RightsDestination.Place(target.id, went)) }
            }
            else -> null
        }
        RightsIssueSheet(went, place, host, cage, { opened = null }, action)
    }
}
