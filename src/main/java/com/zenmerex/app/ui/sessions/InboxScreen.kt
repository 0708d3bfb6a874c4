/*
 * Renders the inbox screen in Compose: a title bar with back and mark-read actions, an optional
 * tab switcher, and per-tab content built from an InboxModel's TabView. InboxScreen collects the
 * client and feed flows into State objects and holds the screen's transient state: the busy key,
 * the error text, the chosen tab, and the Earlier group's expansion and row count. It passes all
 * of that to InboxScreenContent. That function shows either the empty-model message, the News
 * list, or a LazyColumn filled by inboxTabContent. Server-side actions go through run, which sets
 * busy to a key while a coroutine runs and writes any failure into error, shown as a dismissible
 * notice. Tapped feed rows go through openInboxItem, which routes to a chat, a link, a schedule or
 * a settings page.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.GroupRow
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.ui.chat.runtimeIssueTitle
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.StatusMark
import com.zenmerex.app.ui.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.People as PeopleIcon
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.SettingsSection
import com.zenmerex.app.ui.SettingsSectionGroup
import com.zenmerex.app.ui.SettingsSectionMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.State
import com.zenmerex.app.ui.GroupTitle
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.FilledTonalButton
import kotlinx.serialization.json.JsonArray
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import com.zenmerex.app.core.model.long
import kotlinx.serialization.json.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SegmentedControl

/** Initial number of rows shown in the Earlier group. */
private const val EARLIER_STEP = 30

/**
 * Returns true for any of three reasons: a pending permission request, a held peer message, or an
 * idle runtime issue. For example, an unarchived session with no requests and no holds, whose
 * runtime issue is set while isWorking() is false, returns true.
 */
fun needsAttention(s: SessionInfo): Boolean {
    if (s.inArchive) return false // an archived session never raises attention
    // A session with a runtime issue also needs attention, but not while it is working.
    val hasRuntimeIssue = s.currentRuntimeIssue != null && !s.isWorking()
    return s.permissionRequests.isNotEmpty() || heldMessages(s).isNotEmpty() || hasRuntimeIssue
}

/** The [PeerHolds.Hold] entries held for [s]. */
private fun heldMessages(s: SessionInfo): List<PeerHolds.Hold> = InboxModel.heldMessages(s)

/**
 * Maps an inbox navigation `target` to the settings page it should open, or null for none.
 * The machine pages ("packages", "security") land on the "Computers" page.
 */
fun settingsPageOf(target: String?): String? = when (target) {
    "packages", "security" -> "Computers"
    else -> null
}

/**
 * The inbox screen: its tabs show the rows of an [InboxModel]. Items on the News tab
 * are marked read while that tab is shown.
 */
@Composable
fun InboxScreen(
    client: HappierClient,
    feed: InboxFeed,
    onBack: () -> Unit,
    onOpen: (sessionId: String) -> Unit,
    /** Open the named settings page. */
    onOpenSettings: (String?) -> Unit = {},
    /** Open the schedule with the given task id. */
    onOpenSchedule: suspend (taskId: String) -> Unit = {},
    /** The inbox view-model. `null` builds it from [client] and [feed]. */
    inboxModel: InboxModel? = null,
    /** Per-item failure ledger. `null` uses a locally remembered one. */
    failures: InboxFailures? = null,
    /** Which tab to open on. */
    startTab: InboxModel.Tab = InboxModel.Tab.All,
    /** Initial expanded state of the Earlier group. */
    startEarlier: Boolean = false,
    /** When supplied, the host owns which tab is open; otherwise the screen keeps its own state. */
    tabState: MutableState<InboxModel.Tab>? = null,
    /** Whether the tab switcher is hosted outside this screen instead of in a row under the header. */
    tabsInMenu: Boolean = false
) {
    BackHandler(onBack = onBack)
    // The State objects, not their values, are passed down, so each child reads .value where it
    // draws.
    val sessions = client.sessions.collectAsState()
    val accountSettings = client.accountSettings.collectAsState()
    val names = client.names.collectAsState()
    val me = client.me.collectAsState()
    val scope = rememberCoroutineScope()
    // Key of the action in flight, or null when idle. DecisionCard compares it with a request id
    // or a hold key to swap that row's buttons for a spinner.
    val busy = remember { mutableStateOf<String?>(null) }
    // Text of the last failed action, set by run; the title bar shows it until it is tapped.
    val error = remember { mutableStateOf<String?>(null) }
    // A host-held [tabState] takes precedence over the screen's own tab state.
    val ownedTab = remember { mutableStateOf(startTab) }
    // Writes through chosen reach the host's state when tabState is given. Otherwise they stay in
    // ownedTab, which starts at startTab.
    val chosen = tabState ?: ownedTab
    // Reset per tab; [startEarlier] only sets the initial state.
    val showEarlier = remember(chosen.value) { mutableStateOf(startEarlier) }
    // Number of Earlier rows shown; reset per tab.
    val earlierShown = remember(chosen.value) { mutableStateOf(EARLIER_STEP) }
    // Whether the feed reports older items beyond those loaded; loadMoreItem and loadEarlier read
    // it to decide whether to fetch.
    val hasOlder = feed.hasOlder.collectAsState()
    val uriHandler = LocalUriHandler.current
    // The locally remembered ledger has no key, so it lives as long as this composition and is
    // dropped when the screen leaves it.
    val failureStore = failures ?: remember { InboxFailures() }
    val model = inboxModel ?: rememberInboxModel(client, feed, failureStore)
    // Fall back to All when the chosen tab is not offered by the model.
    val tab = if (chosen.value in model.tabs) chosen.value else InboxModel.Tab.All
    val view = model.forTab(tab)
    // Keyed on the news count as well as the tab, so the effect reruns when a news item arrives
    // while News is open. Each run marks every listed item read again.
    LaunchedEffect(tab, view.news.size) { if (tab == InboxModel.Tab.News) view.news.forEach { feed.markRead(it.id) } }
    val decisions = view.decisions
    val fresh = view.fresh
    // Opens a tapped inbox item.
    val openItem: (InboxFeed.Item) -> Unit = { item ->
        openInboxItem(onOpen, scope, onOpenSettings, uriHandler, onOpenSchedule, item)
    }
    // The background-coloured Surface fills the whole screen behind the content.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        InboxScreenContent(model, tabsInMenu, tab, chosen, view, openItem, decisions, accountSettings, onOpen, feed, sessions, failureStore, me, names, showEarlier, earlierShown, hasOlder, onBack, fresh, scope, client, busy, error)
    }
}

/**
 * Adds an optional header and one row per item to the lazy list. An empty list adds nothing, not
 * even the header. Item ids within one list must be distinct, because LazyColumn keys must be
 * unique.
 */
private fun LazyListScope.feedGroup(
    title: String?,
    key: String,
    list: List<InboxFeed.Item>,
    sessions: Map<String, SessionInfo>,
    feed: InboxFeed,
    onOpen: (InboxFeed.Item) -> Unit,
    settings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
    swipe: Boolean = true,
) {
    if (list.isEmpty()) return
    // The "h-" prefix gives each group's header its own key, separate from the "$key-id" keys of
    // its rows.
    if (title != null) item(key = "h-$key") { feedGroupHeader(title, list) }
    items(
        count = list.size,
        key = { idx -> feedGroupKey(key, idx, list[idx]) },
    ) { idx ->
        val f = list[idx]
        GroupRow(idx, list.size) {
            FeedGroupRow(
                swipe = swipe,
                feed = feed,
                f = f,
                sessions = sessions,
                settings = settings,
                myId = myId,
                names = names,
                onOpen = onOpen,
            )
        }
    }
}

/** Source avatar for a session row: a person avatar for People chats, the assistant's
 *  own name and avatar for a concrete assistant, the agent avatar otherwise.
 *  [personName] overrides the label the person avatar shows; it falls back to the
 *  session title. */
@Composable
private fun SourceAvatar(s: SessionInfo?, settings: JsonObject?, size: Dp, personName: String? = null) {
    // The order of branches matters: a session that is both a People chat and an assistant gets
    // the person avatar. A null session falls through to AgentAvatar with a null agent.
    when {
        s != null && People.isChat(s) -> AssistantAvatar(name = personName ?: s.title, size = size)
        s != null && Assistants.isAssistant(s) -> AssistantAvatar(
            name = Assistants.nameOf(settings, s),
            avatar = Assistants.avatarOf(settings, s),
            size = size,
        )
        else -> AgentAvatar(s?.agent, size)
    }
}

/**
 * The avatar + label + caption used for a session row: the source avatar, the
 * [Assistants.chatTitle] label and a caption of the path's last segment and [subtitle].
 */
@Composable
private fun SessionLine(s: SessionInfo, subtitle: String, settings: JsonObject? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SourceAvatar(s, settings, 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            AppText(Assistants.chatTitle(settings, s), style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With path "/home/u/proj" and subtitle "2 min" the caption is "proj · 2 min". A path
            // ending in '/' yields a blank last segment, which is dropped, as is a blank subtitle.
            val caption = listOfNotNull(
                s.path?.substringAfterLast('/')?.takeIf { it.isNotBlank() },
                subtitle.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            AppText(caption, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A tappable, padded SessionLine. No settings are passed, so SessionLine gets null settings for
 * its title and avatar.
 */
@Composable
private fun SimpleRow(s: SessionInfo, subtitle: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) { SessionLine(s, subtitle) }
}

// Sends the decision for a held peer request; a failed answer is thrown with its text.
internal suspend fun answerHeld(client: HappierClient, sessionId: String, key: String, approve: Boolean) {
    // Inside run's block, the exception thrown by error() becomes the text of the error notice.
    when (val a = client.decidePeerHold(sessionId, key, approve)) {
        is PeerHolds.Answer.Failed -> error(a.text)
        is PeerHolds.Answer.Ok -> Unit
    }
}

// A failed session: its runtime issue as the subtitle, a failed status mark, and hide/open actions.
@Composable
internal fun FailureRow(
    session: SessionInfo,
    settings: JsonObject,
    onOpen: () -> Unit,
    onHide: () -> Unit
) {
    val issue = session.currentRuntimeIssue
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                SessionLine(session, runtimeIssueTitle(issue), settings)
            }
            // The status mark is always Failed here, whatever the kind of runtime issue.
            StatusMark(StatusView(ChatStatus.Failed))
        }
        // The buttons are right-aligned, with Hide before Investigate.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onHide) { Text("Hide") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onOpen) { Text("Investigate") }
        }
    }
}

/**
 * Builds one untitled group with a section for each offered tab, each carrying model.count for
 * that tab. Like InboxScreen, it highlights All when the given tab is not offered.
 */
@Composable
fun InboxMenu(
    model: InboxModel,
    tab: InboxModel.Tab,
    onTab: (InboxModel.Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val current = if (tab in model.tabs) tab else InboxModel.Tab.All
    val sections = model.tabs.map { t ->
        SettingsSection(
            key = t.name,
            title = t.title,
            icon = t.icon,
            count = model.count(t),
        )
    }
    val groups = listOf(SettingsSectionGroup(null, sections))
    // Section keys are the tabs' enum names, so valueOf maps a selected key back to its tab. The
    // lambda is rebuilt only when onTab changes.
    val select: (String) -> Unit = remember(onTab) { { key -> onTab(InboxModel.Tab.valueOf(key)) } }
    SettingsSectionMenu(
        groups = groups,
        current = current.name,
        onSelect = select,
        modifier = modifier,
        footnote = "Входящие",
    )
}

/**
 * The when has no else branch, so the compiler requires a branch for every tab entry.
 */
private val InboxModel.Tab.icon: ImageVector
    get() = when (this) {
        InboxModel.Tab.All -> Icons.Outlined.Inbox
        InboxModel.Tab.People -> Icons.Outlined.PeopleIcon
        InboxModel.Tab.Assistants -> Icons.Outlined.AutoAwesome
        InboxModel.Tab.Work -> Icons.Outlined.Work
        InboxModel.Tab.News -> Icons.Outlined.Campaign
    }

/**
 * Runs block in scope and tracks it in busy under key. busy holds only one key, so starting a
 * second action replaces the first one's key, and whichever finishes first resets it to null.
 */
internal fun run(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    key: String,
    block: suspend () -> Unit,
) {
    // busy is set before launching, so the spinner appears in the same frame as the tap.
    busy.value = key
    scope.launch {
        // runCatching turns any thrown failure into error text, with "Ошибка" as the second
        // argument to ErrorText.of. Execution then always reaches the line that clears busy.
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
private fun openInboxItem(
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    onOpenSettings: (String?) -> Unit,
    uriHandler: UriHandler,
    onOpenSchedule: suspend (String) -> Unit,
    item: InboxFeed.Item,
) {
    // Checks run in order: a Channel item opens its link even if it has a session id, and only
    // items with a blank session id look at schedule targets. Example: blank sessionId and target
    // "schedule:abc" call onOpenSchedule("abc"). A Channel item with a null target does nothing.
    when {
        // Any failure from openUri is caught and dropped.
        item.kind == InboxFeed.Kind.Channel -> item.target?.let { link ->
            runCatching { uriHandler.openUri(link) }
        }
        item.sessionId.isNotBlank() -> onOpen(item.sessionId)
        // onOpenSchedule suspends, so it is launched in the screen's scope rather than called
        // directly.
        item.target?.startsWith("schedule:") == true -> scope.launch {
            onOpenSchedule(item.target.removePrefix("schedule:"))
        }
        // A schedule run item with no schedule target opens the schedule with an empty id.
        item.id.startsWith("run:") && item.from == "Расписание" -> scope.launch {
            onOpenSchedule("")
        }
        else -> onOpenSettings(settingsPageOf(item.target))
    }
}

/**
 * Marks every fresh item read under the busy key "read-all"; any failure surfaces in error.
 */
private fun markAllRead(
    fresh: List<InboxFeed.Item>,
    feed: InboxFeed,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>
) = run(scope, busy, error, "read-all") {
    markFreshRead(fresh, feed, client, sessions)
}

/**
 * chosen may be the host's tabState, so the host sees the new tab too.
 */
private fun onTabSelected(chosen: MutableState<InboxModel.Tab>, it: InboxModel.Tab) {
    chosen.value = it
}

/**
 * Switches to All before the update starts, so the News tab is left at once even if the update is
 * still running or later fails.
 */
private fun channelOff(
    chosen: MutableState<InboxModel.Tab>,
    client: HappierClient,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>
) {
    chosen.value = InboxModel.Tab.All
    run(scope, busy, error, "channel-off") { updateInboxChannel(client) }
}

/**
 * The All tab and every other tab get different wording.
 */
private fun LazyListScope.emptyTabMessage(tab: InboxModel.Tab) = item {
    AppText(
        if (tab == InboxModel.Tab.All) "Ничего нового" else "В этой вкладке ничего нового",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The badge counts requests and holds, not sessions. One session with 2 requests and another with
 * 1 held message give 3.
 */
private fun LazyListScope.decisionsTitle(decisions: List<SessionInfo>) {
    item {
        GroupTitle(
            "Нужно ваше решение",
            decisions.sumOf { it.permissionRequests.size + heldMessages(it).size }
        )
    }
}

/**
 * Decision rows are keyed by session id with a "d-" prefix.
 */
private val decisionKey = { s: SessionInfo -> "d-${s.id}" }

private fun LazyListScope.failuresTitle(view: InboxModel.TabView) = item {
    GroupTitle("Чаты со сбоем", view.failures.size)
}

/**
 * The index is ignored: each failure row is keyed by its session id.
 */
private val failureKey = { i: Int, f: InboxModel.Failure -> "failure-${f.session.id}" }

/**
 * The label shows the size of the whole Earlier list, not the number of rows currently shown.
 */
private fun LazyListScope.earlierButton(showEarlier: MutableState<Boolean>, view: InboxModel.TabView) =
    item {
        val toggle: () -> Unit = remember(showEarlier) {
            { showEarlier.value = !showEarlier.value }
        }
        TextButton(
            onClick = toggle,
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            AppText(
                text = if (showEarlier.value) "Скрыть прежнее"
                else "Раньше · ${view.earlier.size}"
            )
        }
    }

// Shows 30 more earlier entries and asks the feed for older ones once the loaded list runs short.
private fun loadEarlier(
    view: InboxModel.TabView,
    scope: CoroutineScope,
    earlierShown: MutableState<Int>,
    hasOlder: State<Boolean>,
    feed: InboxFeed
) {
    // Example: 30 shown, 45 loaded and hasOlder true gives 60 shown; since 45 < 60, older items
    // are fetched. With 80 loaded, only more loaded rows appear and nothing is fetched.
    earlierShown.value = earlierShown.value + 30
    if (view.earlier.size < earlierShown.value && hasOlder.value) {
        scope.launch { feed.loadOlder() }
    }
}

private fun LazyListScope.loadMoreItem(
    earlierShown: MutableState<Int>,
    view: InboxModel.TabView,
    hasOlder: State<Boolean>,
    scope: CoroutineScope,
    feed: InboxFeed
) = item {
    // The click lambda is rebuilt only when one of its captured values changes.
    val load: () -> Unit = remember(earlierShown, view, hasOlder, scope, feed) {
        { loadEarlier(view, scope, earlierShown, hasOlder, feed) }
    }
    TextButton(
        onClick = load,
        modifier = Modifier.padding(horizontal = 8.dp).testTag("inbox-more")
    ) { AppText("Показать ещё") }
}

/** Вкладка «Новости»: пункты ленты, самые новые сверху, и кнопка отключения вкладки в конце списка. */
@Composable
private fun NewsTab(
    posts: List<InboxFeed.Item>,
    onOpen: (InboxFeed.Item) -> Unit,
    onSwitchOff: () -> Unit,
) {
    // Rows are ordered by comparing id strings in descending order, and each row shows the item's
    // id as its text. Tapping a row passes the item to onOpen.
    LazyColumn {
        items(posts.sortedByDescending { it.id }, key = { "news-" + it.id }) { post ->
            Text(post.id, Modifier.fillMaxWidth().clickable { onOpen(post) }.padding(8.dp))
        }
        // The switch-off button sits after the last news row, as its own keyed item.
        item(key = "news-off") {
            TextButton(onSwitchOff, Modifier.padding(8.dp, 8.dp)) { Text("Отключить новости") }
        }
    }
}

@Composable
private fun feedGroupHeader(title: String, list: List<InboxFeed.Item>) {
    GroupTitle(title, list.size)
}

/**
 * The index is not used. Group key "a" and item id "42" give "a-42", so the same item in two
 * groups still gets distinct keys.
 */
private fun feedGroupKey(key: String, index: Int, item: InboxFeed.Item): Any =
    "$key-${item.id}"

/** Имя чата, от которого пришло решение; без имени — «другой чат». */
private fun decisionCardName(hold: PeerHolds.Hold): String =
    hold.fromName ?: "другой чат"

/** Обработчик решения по карточке; ничего не делает. */
private fun decisionCardIgnore(hold: PeerHolds.Hold, escalate: Boolean) {
}

/**
 * Card listing a session's pending permission requests and held peer messages,
 * each with its own action buttons.
 */
@Composable
private fun DecisionCard(
    s: SessionInfo,
    source: String,
    held: List<PeerHolds.Hold>,
    settings: JsonObject?,
    busy: String?,
    onOpen: () -> Unit,
    onAllow: (PermissionRequest) -> Unit,
    onDeny: (PermissionRequest) -> Unit,
    senderName: (PeerHolds.Hold) -> String,
    onHeld: (PeerHolds.Hold, Boolean) -> Unit,
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The time shown is the latest of all request createdAt and hold heldAt values, or 0L when
        // there are none. Blank parts are dropped, so an empty source leaves only the time.
        val subtitle = listOf(
            source,
            relativeTime(
                (
                    s.permissionRequests.map { it.createdAt } +
                        held.map { it.heldAt }
                    ).maxOrNull() ?: 0L,
            ),
        ).filter(String::isNotBlank).joinToString(" · ")
        SessionLine(s, subtitle, settings)

        // Each permission request gets a title, an optional detail line and its own actions.
        s.permissionRequests.forEach { r ->
            val (title, detail) = ChatNormalizer.describeTool(r.tool, r.arguments)
            Column(Modifier.fillMaxWidth()) {
                // Two tool names get fixed Russian titles; every other tool uses the title from
                // describeTool.
                AppText(
                    when (r.tool) {
                        "AskUserQuestion" -> "Агент задаёт вопрос"
                        "exit_plan_mode", "ExitPlanMode" -> "План готов — нужно решение"
                        else -> title
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                // For a question, only the first element of the "questions" array is read. A
                // non-array value gives null, and no detail line is drawn.
                val shown: String? = when {
                    // у вопроса показываем сам вопрос, а не «Имя запроса»
                    r.tool == "AskUserQuestion" -> r.arguments.get("questions")?.let { q ->
                        (q as? JsonArray)?.firstOrNull()?.get("question").str
                    }
                    // у плана — первую непустую строку без markdown-заголовка
                    r.isQuestion -> r.arguments.get("plan").str?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trimStart('#', ' ')
                    else -> detail
                }
                // A null shown text leaves the block with no detail line.
                shown?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.size(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A request whose id matches busy shows a spinner. Question requests get only
                    // the open button, which calls onOpen. All others get allow and deny.
                    if (busy == r.id) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else if (r.isQuestion) {
                        Button(onOpen) { AppText("Открыть") }
                    } else {
                        Button({ onAllow(r) }) { AppText("Разрешить") }
                        FilledTonalButton({ onDeny(r) }) { AppText("Отклонить") }
                    }
                }
            }
        }
        // Each held peer message gets the sender's chat name, one line of text and allow/deny
        // buttons that call onHeld with true or false.
        held.forEach { h ->
            Column(Modifier.fillMaxWidth()) {
                AppText(
                    "Сообщение из чата «${senderName(h)}»",
                    style = MaterialTheme.typography.titleSmall,
                )
                // The line is the first line of the text when firstLine finds one. If the text is
                // null, or firstLine returns null, the hold's cause text is used.
                val line = h.text?.let { PeerHolds.firstLine(it) ?: PeerHolds.causeText(h.cause) }
                    ?: PeerHolds.causeText(h.cause)
                AppText(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.size(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Hold rows are matched against busy by their key, not by an id.
                    if (busy == h.key) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Button({ onHeld(h, true) }) { AppText("Разрешить") }
                        FilledTonalButton({ onHeld(h, false) }) { AppText("Отклонить") }
                    }
                }
            }
        }
    }
}

// Menu entries are keyed by the tab's enum name.
private fun inboxMenuLambda10(
    onTab: (InboxModel.Tab) -> Unit,
    it: String
) {
    // valueOf throws IllegalArgumentException for a string that is not a tab name.
    onTab(InboxModel.Tab.valueOf(it))
}
@Composable
private fun inboxMenuLambda2(
    model: InboxModel,
    tab: InboxModel.Tab,
    onTab: (InboxModel.Tab) -> Unit,
    modifier: Modifier
) {
    // Passes all four arguments straight to InboxMenu.
    InboxMenu(model, tab, onTab, modifier)
}
/** Index of the answer's type: -1 for no answer, 0 for Failed, 1 for Ok, 2 otherwise. */
private fun PeerHolds.Answer?.answerIndex() = when (this) {
    null -> -1
    is PeerHolds.Answer.Failed -> 0
    is PeerHolds.Answer.Ok -> 1
    else -> 2
}

/**
 * Draws one feed item: an icon or avatar, a resolved title, an outcome and text line, a caption,
 * and a status mark for issues.
 */
@Composable
internal fun FeedRow(
    item: InboxFeed.Item,
    s: SessionInfo?,
    settings: JsonObject,
    myId: String,
    names: Map<String, String>,
    onClick: () -> Unit,
) {
    // Scheduled entries keep their own title even for assistant sessions
    val title = if (s != null && Assistants.isAssistant(s) && item.from != "Расписание") {
        // Schedule entries are excluded, so they keep item.title even when the session is an
        // assistant.
        Assistants.nameOf(settings, s)
    } else if (s != null && People.isChat(s)) {
        // For People chats the title comes from People.chatNameNow, with item.title passed as the
        // fallback argument.
        People.chatNameNow(s, myId, names, item.title)
    } else {
        item.title
    }
    // When the item's sender equals its title, from takes the resolved title. The caption then
    // hides it, because it drops a from equal to title.
    val from = if (item.from == item.title) title else item.from
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items without a session get a neutral info icon instead of an avatar.
        if (item.sessionId.isBlank()) {
            Icon(
                Icons.Outlined.Info,
                null,
                Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            SourceAvatar(s, settings, 28.dp, title)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            AppText(
                title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Example: outcome "Done", resolvedAt at 14:05 local time and text "ok" give "Done
            // 14:05 · ok". SimpleDateFormat uses the device's default time zone. A null outcome
            // leaves just the text.
            val done = item.outcome?.let { o ->
                o + (item.resolvedAt?.let { " " + SimpleDateFormat("HH:mm").format(Date(it)) } ?: "")
            }
            AppText(
                listOfNotNull(done, item.text).joinToString(" · "),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // Caption parts that are null are skipped. The silent marker appears only for silent
            // items.
            AppText(
                listOfNotNull(
                    from?.takeIf { it != title },
                    item.machine,
                    relativeTime(item.at),
                    if (item.silent) "без звука" else null,
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // An Issue row with a usage-limit issue shows Paused with the reset time; any other Issue
        // row shows Failed.
        if (item.kind == InboxFeed.Kind.Issue) {
            StatusMark(
                if (s?.usageLimitIssue != null) {
                    StatusView(
                        ChatStatus.Paused,
                        pausedUntil = (s.usageLimitIssue as JsonElement?).get("usageLimit").get("resetAtMs").long,
                    )
                } else {
                    StatusView(ChatStatus.Failed)
                }
            )
        }
    }
}

// Content of the inbox list for one tab: decisions, failures, the feed groups and the collapsible "earlier" section.
private fun LazyListScope.inboxTabContent(
    view: InboxModel.TabView,
    decisions: List<SessionInfo>,
    feed: InboxFeed,
    openItem: (InboxFeed.Item) -> Unit,
    tab: InboxModel.Tab,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    busy: MutableState<String?>,
    settings: State<JsonObject?>,
    error: MutableState<String?>,
    failureStore: InboxFailures,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    showEarlier: MutableState<Boolean>,
    earlierShown: MutableState<Int>,
    hasOlder: State<Boolean>,
) {
    // The no-news message is added first, but the decision and failure sections below it still
    // render when they have entries.
    if (!view.hasNew) emptyTabMessage(tab)
    if (decisions.isNotEmpty()) {
        decisionsTitle(decisions)
        // Each decision row gets callbacks built for that session.
        items(decisions, key = decisionKey) { s ->
            val all = sessions.value
            // The position passed to GroupRow comes from indexOf on the decisions list.
            GroupRow(decisions.indexOf(s), decisions.size) {
                DecisionCard(
                    s, sourceOf(client, s), heldMessages(s), settings.value, busy.value, { onOpen(s.id) },
                    ApprovePermission(client, s, feed, scope, busy, error),
                    DenyPermission(client, s, feed, scope, busy, error),
                    { h -> PeerHolds.senderName(h, all) },
                    HoldDecisionHandler(client, s, feed, scope, busy, error),
                )
            }
        }
    }
    // Failure rows follow the decisions and come before the feed groups.
    if (view.failures.isNotEmpty()) {
        failuresTitle(view)
        // FailureRowContent returns a composable lambda, which is invoked at once with ().
        itemsIndexed(view.failures, key = failureKey) { _, failure ->
            FailureRowContent(failure, onOpen, failureStore, settings)()
        }
    }
    // The group keys "a", "p", "g", "sch", "s" and "o" are all distinct, so an item listed in two
    // groups never repeats a row key.
    feedGroup("От ассистентов", "a", view.assistants, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("От людей", "p", view.people, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Агенты", "g", view.agents, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Расписания", "sch", view.schedules, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Компьютер и приложение", "s", view.system, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    // The toggle appears only when Earlier has entries. Its rows are added only while showEarlier
    // is true.
    if (view.earlier.isNotEmpty()) {
        earlierButton(showEarlier, view)
        if (showEarlier.value) {
            // take() returns every item when earlierShown exceeds the list size.
            feedGroup(null, "o", view.earlier.take(earlierShown.value), sessions.value, feed, openItem,
                settings.value, me.value?.id, names.value, false)
            // More can be shown either from what is already loaded or by fetching older items.
            if (view.earlier.size > earlierShown.value || hasOlder.value) {
                // Example: 30 shown, 30 loaded and hasOlder true still shows the button, because
                // tapping it fetches more.
                loadMoreItem(earlierShown, view, hasOlder, scope, feed)
            }
        }
    }
}

/** One feed row; with [swipe], a swipe to the end marks it read and a swipe to the start snoozes it for an hour. */
@Composable
private fun FeedGroupRow(
    swipe: Boolean,
    feed: InboxFeed,
    f: InboxFeed.Item,
    sessions: Map<String, SessionInfo>,
    settings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
    onOpen: (InboxFeed.Item) -> Unit,
) {
    // Tapping marks the item read before opening it. Null settings become an empty JsonObject and
    // a null myId becomes "".
    val row: @Composable () -> Unit = {
        FeedRow(f, sessions[f.sessionId], settings ?: JsonObject(emptyMap()), myId.orEmpty(), names) {
            feed.markRead(f.id)
            onOpen(f)
        }
    }
    // The Earlier group passes swipe as false, so its rows are plain rows with no dismiss
    // gestures.
    if (!swipe) {
        row()
        return
    }
    // No background is drawn behind a swiped row. Any other dismiss value does nothing.
    SwipeToDismissBox(
        rememberSwipeToDismissBoxState(),
        backgroundContent = {},
        onDismiss = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> feed.markRead(f.id)
                // 3_600_000 ms is 60 × 60 × 1000.
                SwipeToDismissBoxValue.EndToStart -> feed.snooze(f.id, 3_600_000L)
                else -> Unit
            }
        },
    ) { row() }
}

/** The account settings the failure rows read; empty before they load. */
internal fun inboxScreenSettings(settings: State<JsonObject?>): JsonObject = settings.value ?: JsonObject(emptyMap())

// The inbox screen's content: the "Входящие" title bar, the tab switcher, and a list per tab.
@Composable
private fun InboxScreenContent(
    model: InboxModel,
    tabsInMenu: Boolean,
    tab: InboxModel.Tab,
    chosen: MutableState<InboxModel.Tab>,
    view: InboxModel.TabView,
    openItem: (InboxFeed.Item) -> Unit,
    decisions: List<SessionInfo>,
    settings: State<JsonObject?>,
    onOpen: (String) -> Unit,
    feed: InboxFeed,
    sessions: State<Map<String, SessionInfo>>,
    failureStore: InboxFailures,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    showEarlier: MutableState<Boolean>,
    earlierShown: MutableState<Int>,
    hasOlder: State<Boolean>,
    onBack: () -> Unit,
    fresh: List<InboxFeed.Item>,
    scope: CoroutineScope,
    client: HappierClient,
    busy: MutableState<String?>,
    error: MutableState<String?>,
) {
    // The Column sits between the status bar and navigation bar insets.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title bar: back on the left, and, when there are fresh items, a button for them on the right.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button calls the same onBack that InboxScreen gives to BackHandler.
            IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", Modifier.size(24.dp)) }
            AppText("Входящие", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The Прочитано button appears only when there are fresh items, and marks them all
            // read through markAllRead.
            if (fresh.isNotEmpty()) {
                TextButton({ markAllRead(fresh, feed, client, sessions, scope, busy, error) }) {
                    AppText("Прочитано", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        // The error notice; tapping it dismisses it.
        error.value?.let { message ->
            Box(
                Modifier.padding(horizontal = 16.dp).clickable { error.value = null },
                contentAlignment = Alignment.TopStart,
            ) { Notice(message, true) }
        }

        // The tab switcher, with the count on each tab that has any.
        if (!model.isEmpty && !tabsInMenu) {
            // The switcher is hidden when the model is empty or when a host menu shows the tabs.
            SegmentedControl(
                options = model.tabs.map { t ->
                    val n = model.count(t)
                    // A tab with 3 items is labelled with its title followed by " 3"; a tab with 0
                    // shows only its title.
                    t to if (n > 0) "${t.title} $n" else t.title
                },
                selected = tab,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("inbox-tabs"),
                44.dp,
                onSelected = { t -> onTabSelected(chosen, t) },
            )
        }

        // An empty model shows the centred placeholder instead of any tab content.
        if (model.isEmpty) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Outlined.Inbox,
                        null,
                        Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.size(8.dp))
                    AppText("Ничего нового", style = MaterialTheme.typography.titleMedium)
                    AppText(
                        "Здесь будет всё, о чём сообщают уведомления: вопросы агентов, ответы ассистентов, сообщения людей и сбои",
                        Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Returning from the Column skips the News list and the LazyColumn.
            return@Column
        }

        // The news tab shows the current and the earlier news together.
        if (tab == InboxModel.Tab.News) {
            // Current and earlier news are joined and passed to NewsTab, which does its own
            // ordering. The switch-off action calls channelOff.
            NewsTab(view.news + view.earlier, openItem) { channelOff(chosen, client, scope, busy, error) }
            return@Column
        }

        // The bottom padding leaves space below the last row.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            inboxTabContent(
                view = view,
                decisions = decisions,
                feed = feed,
                openItem = openItem,
                tab = tab,
                onOpen = onOpen,
                scope = scope,
                client = client,
                sessions = sessions,
                busy = busy,
                settings = settings,
                error = error,
                failureStore = failureStore,
                me = me,
                names = names,
                showEarlier = showEarlier,
                earlierShown = earlierShown,
                hasOlder = hasOlder,
            )
        }
    }
}
