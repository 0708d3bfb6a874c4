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

/** Initial number of rows shown in the Earlier group. */
private const val EARLIER_STEP = 30

/**
 * True when the session has permission requests, held messages, or a runtime issue while not
 * working.
 */
fun needsAttention(s: SessionInfo): Boolean {
    // Checked first, so pending permission requests or held messages on an archived session still
    // give false.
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
    onOpenSettings: (String) -> Unit = {},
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
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    val names by client.names.collectAsState()
    val me by client.me.collectAsState()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A host-held [tabState] takes precedence over the screen's own tab state.
    val ownedTab = remember { mutableStateOf(startTab) }
    // The same state is handed to the content, so tab changes made there go to the host's state
    // when one is given.
    val chosen = tabState ?: ownedTab
    // Reset per tab; [startEarlier] only sets the initial state.
    var showEarlier by remember(chosen.value) { mutableStateOf(startEarlier) }
    // Number of Earlier rows shown; reset per tab.
    var earlierShown by remember(chosen.value) { mutableStateOf(EARLIER_STEP) }
    val hasOlder by feed.hasOlder.collectAsState()
    val uriHandler = LocalUriHandler.current
    // When a ledger is supplied, no local one is created.
    val failureStore = failures ?: remember { InboxFailures() }
    // Built over the same ledger the content receives, so a supplied ledger is shared with the
    // model and local failures are not kept apart.
    val model = inboxModel ?: rememberInboxModel(client, feed, failureStore)
    // Fall back to All when the chosen tab is not offered by the model.
    val tab = if (chosen.value in model.tabs) chosen.value else InboxModel.Tab.All
    val view = model.forTab(tab)
    // Keyed on the News size too, so items that arrive while News is open are also marked read.
    // Switching away from News cancels the loop.
    LaunchedEffect(tab, view.news.size) { if (tab == InboxModel.Tab.News) view.news.forEach { feed.markRead(it.id) } }
    val decisions = view.decisions
    val fresh = view.fresh
    // Opens a tapped inbox item.
    val openItem: (InboxFeed.Item) -> Unit = { item ->
        openInboxItem(onOpen, scope, onOpenSettings, uriHandler, onOpenSchedule, item)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        InboxScreenContent(model, tabsInMenu, tab, chosen, view, openItem, scope, client, decisions, accountSettings, onOpen, feed, sessions, failureStore, me, names, showEarlier, earlierShown, hasOlder, onBack, fresh, busy, error)
    }
}
