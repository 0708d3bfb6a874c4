/*
 * Compose search screen with three tabs: message search, a filtered chat list, and a Machine tab
 * drawn by NativeSessionsPane. SearchScreen owns the query, tab and filter state and passes the
 * MutableState holders down to SearchScreenContent, the header and the filter menu, which write
 * them directly. The panes get plain values plus callbacks. MessagesPane waits out typing with a
 * short delay, then calls searchMessages; ChatsPane filters client.sessions in memory. The agent
 * filter applies on every tab, deep search only to Messages and the archive toggle only to Chats.
 * Every result leaves through onOpen with a session id and an optional scroll target.
 */
package com.zenmerex.app.ui.sessions

import kotlinx.coroutines.launch
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.CardSurface
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import com.zenmerex.app.core.sync.searchMessages
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.AppText
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.AgentKind
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import com.zenmerex.app.ui.DropdownMenuItem
import androidx.compose.material.icons.filled.Close
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.AppGlyph
import com.zenmerex.app.ui.AppGlyphs

/**
 * Full-screen search over chats and messages, with Chats/Messages tabs and filters
 * (agent, deep message search, archived chats).
 */
@Composable
fun SearchScreen(
    client: HappierClient,
    onBack: () -> Unit,
    onOpen: (rootId: String, scrollToLocalId: Long?) -> Unit,
    onNewChatIn: ((dir: String, query: String) -> Unit)? = null,
    initialTab: SearchTab? = SearchTab.Messages,
) {
    // System back presses go to onBack, the same callback as the arrow button in the top bar.
    BackHandler(onBack = onBack)
    // rememberSaveable keeps the query and tab across configuration changes and state restoration;
    // a null initialTab falls back to Messages.
    val query = rememberSaveable { mutableStateOf("") }
    val tab = rememberSaveable { mutableStateOf(initialTab ?: SearchTab.Messages) }
    // Filter state.
    val agent = rememberSaveable { mutableStateOf<String?>(null) }  // null = any agent
    val deep = rememberSaveable { mutableStateOf(false) }
    val archived = rememberSaveable { mutableStateOf(false) }
    // Unlike the filters, the menu's open flag uses plain remember, so a recreated screen always
    // starts with the menu closed.
    val appliedMenuOpen = remember { mutableStateOf(false) }
    // Only filters that affect the visible tab are counted. For example, with an agent chosen,
    // deep on and the Chats tab selected, the count is 1: deep does not count outside Messages,
    // and archived is off.
    val appliedFiltersCount = (if (agent.value != null) 1 else 0) +
        (if (tab.value == SearchTab.Messages && deep.value) 1 else 0) +
        (if (tab.value == SearchTab.Chats && archived.value) 1 else 0)
    // Drives the filter icon tint in SearchHeader, so a filter that is set but hidden on the
    // current tab does not highlight the icon.
    val hasAppliedFilters = appliedFiltersCount > 0
    val focusRequester = remember { FocusRequester() }
    // Focus the query field once when the screen opens.
    LaunchedEffect(Unit) {
        // runCatching keeps an exception from requestFocus, such as when the field is not yet
        // attached, from crashing the screen; the field then simply starts unfocused.
        runCatching { focusRequester.requestFocus() }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        SearchScreenContent(tab, client, deep, onOpen, onNewChatIn, onBack, focusRequester, query, appliedMenuOpen, hasAppliedFilters, agent, archived)
    }
}

// Message search: debounced search, hits filtered by agent and grouped by session.
@Composable
private fun MessagesPane(
    client: HappierClient,
    query: String,
    agent: String?,
    deep: Boolean,
    onDeep: (Boolean) -> Unit,
    onOpen: (String, Long) -> Unit,
) {
    // Collecting the flow as state recomposes the pane whenever the session map changes, so the
    // hit filters below see fresh agent and team data.
    val sessions by client.sessions.collectAsState()
    var hits by remember { mutableStateOf<List<HappierClient.SearchHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Splits on any run of whitespace and drops blanks, so "  Foo   bar " becomes ["foo", "bar"].
    // Only the emptiness of this list is used to gate the search; the raw query string is what
    // goes to the server.
    val terms = query.lowercase(java.util.Locale.ROOT).split("\\s+".toRegex()).filter { it.isNotBlank() }

    // Debounce before searching.
    LaunchedEffect(query, deep) {
        // With no terms, old hits are cleared at once and no request is made, so the hint below
        // replaces any stale results.
        if (terms.isEmpty()) {
            hits = emptyList()
            return@LaunchedEffect
        }
        // Any change to query or deep cancels this coroutine and starts a new one, so the search
        // only runs after 300 ms without typing. A failed search shows as an empty result rather
        // than an error.
        delay(300)
        searching = true
        hits = runCatching { client.searchMessages(query, deep) }.getOrElse { emptyList() }
        searching = false
    }

    // Hits whose session is missing from the map survive this first filter but fail the agent
    // filter when an agent is chosen, because the agent id comparison then sees null.
    val shownHits = hits.filter { sessions[it.sessionId]?.let { s -> !Assistants.isTeamDouble(s) } ?: true }
        .filter { agent?.let { a -> sessions[it.sessionId]?.agent?.id == a } ?: true }
    // groupBy keeps the server's order inside each group. Groups are ordered by their newest hit,
    // so a session with hits at times 5 and 90 comes before one whose only hit is at 60.
    val grouped = remember(shownHits) {
        shownHits.groupBy { it.sessionId }
            .entries.sortedByDescending { e -> e.value.maxOf { it.at } }
    }

    Column(Modifier.fillMaxSize()) {
        if (searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // Three states: no terms shows the help hint; a finished search with nothing shown offers
        // deep search; anything else, including an in-flight search with no hits yet, shows the
        // list under the progress bar.
        when {
            terms.isEmpty() -> Hint(
                "Ищет по тексту сообщений во всех чатах. Сначала — по загруженной на компьютер истории; " +
                    "«Глубже» просматривает старые сообщения всех чатов на сервере."
            )
            !searching && shownHits.isEmpty() -> Column {
                // Box with weight 1 pushes the deep-search button to the bottom of the pane. The
                // message gets a "loaded history" suffix only while deep is off.
                Box(Modifier.weight(1f)) { Hint("Ничего не найдено" + if (!deep) " в загруженной истории." else ".") }
                if (!deep) {
                    TextButton(onClick = { onDeep(true) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Icon(Icons.Rounded.CloudDownload, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Глубже — искать по старым сообщениям на сервере")
                    }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                messagesListContent(grouped, deep, sessions, onOpen, terms, { searching }, onDeep)
            }
        }
    }
}

/**
 * One card per session with all of its hits.
 */
private fun LazyListScope.messagesListContent(
    grouped: List<Map.Entry<String, List<HappierClient.SearchHit>>>,
    deep: Boolean,
    sessions: Map<String, SessionInfo>,
    onOpen: (String, Long) -> Unit,
    terms: List<String>,
    searching: () -> Boolean,
    onDeep: (Boolean) -> Unit,
) {
    // Groups come from groupBy, so each session id appears once and is a valid stable key for the
    // lazy list.
    items(grouped, key = { it.key }) { (sid, group) ->
        val info = sessions[sid]
        CardSurface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AgentAvatar(info?.agent, 32.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // Sessions not present in the map still get a card, with a generic title
                        // and the default avatar from AgentAvatar(null).
                        AppText(info?.title ?: "Диалог", maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${group.size} совпад.${if (deep) "" else " (загруж.)"}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Each hit opens two messages above itself, clamped at zero. A hit at seq 10 opens
                // at 8, while a hit at seq 1 opens at 0 instead of -1.
                group.forEach { hit ->
                    // A hit opens its chat a couple of messages above the match.
                    Column(Modifier.fillMaxWidth().clickable { onOpen(sid, maxOf(0L, hit.seq - 2)) }.padding(vertical = 4.dp)) {
                        Text(hit.snippet, maxLines = 3, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                        Text(
                            relativeTime(hit.at),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Draws a divider after every hit except the last one in the group.
                    if (hit != group.last()) HorizontalDivider()
                }
            }
        }
    }
    // Not searched deep yet → offer to search older messages on the server.
    if (!deep && !searching()) item {
        // searching is passed as a lambda and read while the list content is built, so the
        // trailing deep-search button stays hidden during a search and cannot start a second
        // request mid-flight.
        TextButton(onClick = { onDeep(true) }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Icon(Icons.Rounded.CloudDownload, null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Глубже — искать по старым сообщениям на сервере")
        }
    }
}

@Composable
private fun ChatsPane(
    client: HappierClient,
    query: String,
    agentFilter: String?,
    archived: Boolean,
    onOpen: (String) -> Unit,
    onNewChatIn: ((String, String) -> Unit)?,
) {
    val sessions by client.sessions.collectAsState()
    // Kept as State rather than delegated, so each row's pin action reads the latest map when
    // tapped instead of the map captured at composition.
    val pins = client.pins.collectAsState()
    val scope = rememberCoroutineScope()
    // The holder itself goes to every row so a failed pin, delete or archive in any row can set
    // the one message shown above the list; the delegate below is for this composable's own reads
    // and writes.
    val chatError = remember { mutableStateOf<String?>(null) }
    var error by chatError

    // Recomputed only when the sessions, query, archive flag or agent filter change, not on every
    // recomposition.
    val shown = remember(sessions, query, archived, agentFilter) {
        // Kotlin's lowercase() is locale-invariant, so it matches the Locale.ROOT lowercasing used
        // by MessagesPane.
        val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        // The archive flag must equal the toggle, so the normal view shows only live chats and the
        // archive view only archived ones. People chats and team doubles are always left out.
        sessions.values
            .filter { it.inArchive == archived }
            .filterNot { People.isChat(it) }
            .filterNot { Assistants.isTeamDouble(it) }
            .filter { agentFilter == null || it.agent?.id == agentFilter }
            .filter {
                // Title and path are joined with a space so a term cannot match across the
                // boundary. A null path adds nothing.
                val hay = (it.title + " " + (it.path ?: "")).lowercase()
                // Every term must appear, in any order, and an empty term list matches every
                // session. "api prod" matches title "Prod deploy" with path "/srv/api".
                terms.all { t -> hay.contains(t) }
            }
            // Most recent activity first, ties broken by id.
            .sortedWith(compareByDescending<SessionInfo> { it.lastActivityAt }.thenBy { it.id })
    }

    Column(Modifier.fillMaxSize()) {
        if (archived) {
            AppText(
                text = "Архив",
                modifier = Modifier.padding(start = 22.dp, top = 6.dp, bottom = 4.dp),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Tapping the error text clears it; a new pin attempt also clears it before the request
        // starts.
        error?.let {
            AppText(
                it,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { error = null },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (shown.isEmpty()) {
            Hint(if (archived) "В архиве ничего не найдено" else "Чатов не найдено")
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(top = 4.dp)) {
                // Keys are session ids, so rows keep their remembered actions when the order
                // shifts after new activity.
                items(shown.size, key = { sessionKey(shown[it]) }) { i ->
                    ChatsPaneItemContent(i, shown, onOpen, scope, client, pins, onNewChatIn, chatError)
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Fills the remaining space and centers the text, so the hint sits in the middle of the pane.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// This part of the search screen file holds the state accessors for the search, tab, agent,
// filter and pane values, plus the composables for the hint, placeholder, filter icon and agent title.

// Leading check mark for a selected filter entry, or none.
private fun checkIcon(on: Boolean): (@Composable () -> Unit)? =
    if (on) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null

/**
 * Reading or writing value on a MutableState is what Compose observes, so writes made through
 * these helpers from click handlers trigger recomposition of every reader.
 */
private fun searchQuery(query: androidx.compose.runtime.MutableState<String>): String = query.value

private fun setSearchQuery(query: androidx.compose.runtime.MutableState<String>, value: String) {
    query.value = value
}

private fun tabOf(tab: androidx.compose.runtime.MutableState<SearchTab>): SearchTab = tab.value

private fun setSearchTab(tab: androidx.compose.runtime.MutableState<SearchTab>, value: SearchTab) {
    tab.value = value
}

private fun agentOf(agent: androidx.compose.runtime.MutableState<String?>): String? = agent.value

private fun setAgent(agent: androidx.compose.runtime.MutableState<String?>, value: String?) {
    agent.value = value
}

private fun deepOf(deep: androidx.compose.runtime.MutableState<Boolean>): Boolean = deep.value

private fun setDeep(deep: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    deep.value = value
}

private fun archivedOf(archived: androidx.compose.runtime.MutableState<Boolean>): Boolean = archived.value

private fun setArchived(archived: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    archived.value = value
}

private fun filterMenuOpen(filterMenu: androidx.compose.runtime.MutableState<Boolean>): Boolean = filterMenu.value

private fun setFilterMenu(filterMenu: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    filterMenu.value = value
}

private fun messagesPaneSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun messagesPaneHits(hits: androidx.compose.runtime.MutableState<List<HappierClient.SearchHit>>): List<HappierClient.SearchHit> = hits.value

private fun setMessagesPaneHits(hits: androidx.compose.runtime.MutableState<List<HappierClient.SearchHit>>, value: List<HappierClient.SearchHit>) {
    hits.value = value
}

private fun messagesPaneSearching(searching: androidx.compose.runtime.MutableState<Boolean>): Boolean = searching.value

private fun setMessagesPaneSearching(searching: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    searching.value = value
}

private fun chatsPaneSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun chatsPanePins(pins: State<Map<String, Long>>): Map<String, Long> = pins.value

private fun chatsPaneError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

private fun setChatsPaneError(error: androidx.compose.runtime.MutableState<String?>, value: String?) {
    error.value = value
}

/**
 * Every keystroke replaces the whole query, which re-keys the debounce effect in MessagesPane and
 * the filtered list in ChatsPane.
 */
private fun onSearchQueryChange(query: androidx.compose.runtime.MutableState<String>, it: String) {
    setSearchQuery(query, it)
}

@Composable
private fun searchPlaceholder(tab: androidx.compose.runtime.MutableState<SearchTab>) {
    // Reading the tab here ties the placeholder to it, so switching tabs updates the hint text in
    // the empty field.
    AppText(tabOf(tab).placeholder)
}

@Composable
private fun filterIcon(filtered: Boolean) {
    // Tinted with the primary color while any filter counted for the current tab is set.
    Icon(
        Icons.Outlined.FilterList,
        "Фильтры",
        tint = if (filtered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun agentItemLabel(agent: AgentKind) {
    AppText(agent.title)
}

private fun onAgentClick(
    agent: AgentKind,
    agentFilter: androidx.compose.runtime.MutableState<String?>,
    filterMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Picking an agent stores its id, not the enum, and closes the menu in the same click.
    setAgent(agentFilter, agent.id)
    setFilterMenu(filterMenuOpen, false)
}

// List item builders used by the messages and chats panes of the search screen:
// group headers, search hit keys, the deeper-results button, and the chat rows.
@Composable
private fun LazyItemScope.GroupHeader(
  s: SessionInfo?,
  list: List<HappierClient.SearchHit>,
) {
  // Horizontal padding of 22 dp matches the "Архив" heading in ChatsPane.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AgentAvatar(s?.agent, 22.dp)
    Spacer(Modifier.width(8.dp))
    AppText(
      s?.title ?: "Чат",
      Modifier.weight(1f),
      style = MaterialTheme.typography.titleSmall,
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    // The count appears only when the session has more than one hit; a single hit needs no number.
    if (list.size > 1) {
      AppText(
        list.size.toString(),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/**
 * The key uses session id, sequence number and the snippet's hash, so it does not depend on the
 * item's position. The "m-" prefix keeps it apart from the "g-" header keys and the "deeper" key
 * in the same list.
 */
private fun hitKey(
  sid: String,
  i: Int,
  it: HappierClient.SearchHit,
): String = "m-" + sid + "-" + it.seq + "-" + it.snippet.hashCode()

@Composable
private fun LazyItemScope.DeeperButton(
  onDeep: (Boolean) -> Unit,
) {
  // Fills the row width and asks for deep search with true; it never turns deep search off.
  TextButton({ onDeep(true) }, Modifier.fillMaxWidth().padding(8.dp)) {
  }
}

private fun LazyListScope.MessageItems(
  grouped: List<Map.Entry<String, List<HappierClient.SearchHit>>>,
  deep: Boolean,
  sessions: State<Map<String, SessionInfo>>,
  onOpen: (String, Long) -> Unit,
  terms: List<String>,
  searching: MutableState<Boolean>,
  onDeep: (Boolean) -> Unit,
) {
  // Each session adds a header item keyed "g-" plus its id, then its hits as separate items, so
  // headers and hits scroll as independent rows.
  for ((sid, list) in grouped) {
    val s = sessions.value[sid]
    // Client-side top-5 per session
    val shownList = list.take(5)
    // The header is given the full list, so its count shows all hits for the session even when
    // only five rows follow.
    item(key = "g-$sid") { GroupHeader(s, list) }
    itemsIndexed(
      shownList,
      key = { i, it -> hitKey(sid, i, it) },
    ) { i, hit ->
    }
  }
  // Same rule as in messagesListContent: the deep button appears only when deep search is off and
  // no search is running.
  if (!deep && !searching.value) {
    item(key = "deeper") {
      DeeperButton(onDeep)
    }
  }
  if (searching.value) item {
  }
}

/**
 * The session id alone identifies a row in the chat lists.
 */
private fun sessionKey(it: SessionInfo): Any = it.id

private fun LazyListScope.ChatItems(
  shown: List<SessionInfo>,
  onOpen: (String) -> Unit,
  scope: CoroutineScope,
  client: HappierClient,
  pins: State<Map<String, Long>>,
  onNewChatIn: (String, String) -> Unit,
  error: MutableState<String?>,
) {
  // Keys come from sessionKey, matching the keying used by ChatsPane.
  items(shown, key = { sessionKey(it) }) { s ->
  }
}

// Dropdown menu items that filter sessions by agent and by deep search or archived state.
// Members declared elsewhere in this file and used here:
//   private fun checkIcon(on: Boolean): @Composable () -> Unit
//   private fun tabOf(tabState: MutableState<SearchTab>): SearchTab
//   private fun agentOf(agentState: MutableState<String?>): String?
//   private fun setAgent(agentState: MutableState<String?>, s: String?)
//   private fun deepOf(deepState: MutableState<Boolean>): Boolean
//   private fun setDeep(deepState: MutableState<Boolean>, z: Boolean)
//   private fun archivedOf(archivedState: MutableState<Boolean>): Boolean
//   private fun setArchived(archivedState: MutableState<Boolean>, z: Boolean)
//   private fun setFilterMenu(filterMenuState: MutableState<Boolean>, z: Boolean)
//   @Composable private fun agentItemLabel(a: AgentKind)
//   private fun onAgentClick(a: AgentKind, agentState: MutableState<String?>, filterMenuState: MutableState<Boolean>)
@Composable
private fun ColumnScope.searchScreenDropdownItems(agentStr: MutableState<String?>, deepOn: MutableState<Boolean>, archivedOn: MutableState<Boolean>, filterMenuOpen: MutableState<Boolean>, client: HappierClient, selectedTab: MutableState<SearchTab>) {
    // The "All agents" entry clears the filter and is checked whenever no agent is set.
    DropdownMenuItem(
        text = { Text("All agents") },
        onClick = {
            setAgent(agentStr, null)
            setFilterMenu(filterMenuOpen, false)
        },
        leadingIcon = checkIcon(agentOf(agentStr) == null),
    )
    // Claude and Codex are always listed; other agents only when some session uses them.
    val liveAgents = AgentKind.entries.filter { a ->
        a == AgentKind.Claude || a == AgentKind.Codex || client.sessions.value.values.any { it.agent == a }
    }
    // liveAgents reads client.sessions.value directly rather than collecting it, so the list
    // reflects the sessions at the time the menu content is composed. Agents keep
    // AgentKind.entries order.
    liveAgents.forEach { a ->
        DropdownMenuItem(
            text = { agentItemLabel(a) },
            onClick = { onAgentClick(a, agentStr, filterMenuOpen) },
            leadingIcon = checkIcon(agentOf(agentStr) == a.id),
        )
    }
    // The divider separates the agent choice from the tab-specific toggle below it.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    // SearchHeader hides the whole menu on the Machine tab, so in practice the else branch only
    // runs on Chats. Each toggle flips its flag and closes the menu.
    if (tabOf(selectedTab) == SearchTab.Messages) {
        DropdownMenuItem(
            text = { Text("Deep search") },
            onClick = {
                setDeep(deepOn, !deepOf(deepOn))
                setFilterMenu(filterMenuOpen, false)
            },
            leadingIcon = checkIcon(deepOf(deepOn)),
        )
    } else {
        DropdownMenuItem(
            text = { Text("Show archived") },
            onClick = {
                setArchived(archivedOn, !archivedOf(archivedOn))
                setFilterMenu(filterMenuOpen, false)
            },
            leadingIcon = checkIcon(archivedOf(archivedOn)),
        )
    }
}

// Search header row: the clear button, the filter icon and its dropdown menu.
@Composable
private fun SearchHeader(
    query: MutableState<String>,
    tab: MutableState<SearchTab>,
    agent: MutableState<String?>,
    deep: MutableState<Boolean>,
    archived: MutableState<Boolean>,
    filterMenu: MutableState<Boolean>,
    filtered: Boolean,
    client: HappierClient,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The clear button shows only while there is text, and clearing also resets the message
        // search, since the empty query yields no terms.
        if (query.value.isNotEmpty()) {
            IconButton(onClick = { query.value = "" }) { Icon(Icons.Default.Close, "clear") }
        }
        // The filter menu is hidden on the Machine tab.
        if (tab.value != SearchTab.Machine) {
        Box {
            // The Box anchors the DropdownMenu to the filter button. The menu stays open until an
            // entry is picked or it is dismissed.
            IconButton(onClick = { filterMenu.value = true }) {
                filterIcon(filtered)
            }
            DropdownMenu(expanded = filterMenu.value, onDismissRequest = { filterMenu.value = false }) {
                searchScreenDropdownItems(agent, deep, archived, filterMenu, client, tab)
            }
        }
        }
    }
}

private fun onTabSelected(tab: MutableState<SearchTab>, it: SearchTab) {
    tab.value = it
}

private fun onDeepChanged(deep: MutableState<Boolean>, it: Boolean) {
    deep.value = it
}

/**
 * Opens a result without a scroll target by passing null for the second argument.
 */
private fun openResult(onOpen: (String, String?) -> Unit, it: String) {
    onOpen(it, null)
}

private fun openOtherResult(onOpen: (String, String?) -> Unit, it: String) {
    onOpen(it, null)
}

// Search screen body: the top bar with the back button and search field,
// the tab control, and the pane for the selected tab.
@Composable
private fun SearchScreenContent(
    tab: MutableState<SearchTab>,
    client: HappierClient,
    deep: MutableState<Boolean>,
    onOpen: (String, Long) -> Unit,
    onNewChatIn: ((String, String) -> Unit)?,
    onBack: () -> Unit,
    focus: FocusRequester,
    query: MutableState<String>,
    filterMenu: MutableState<Boolean>,
    filtered: Boolean,
    agent: MutableState<String?>,
    archived: MutableState<Boolean>,
) {
    // Status bar, navigation bar and IME insets are all applied here, so the panes below shrink
    // above the keyboard instead of being covered by it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The on-screen back arrow calls the same onBack that SearchScreen registers with
            // BackHandler.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
            // The placeholder follows the selected tab; focus lets the caller move focus into this
            // field. The clear button and the filter menu sit at its end.
            AppTextField(
                value = query.value,
                onValueChange = { onSearchQueryChange(query, it) },
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = { searchPlaceholder(tab) },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                trailingIcon = { SearchHeader(query, tab, agent, deep, archived, filterMenu, filtered, client) },
                singleLine = true,
            )
        }
        // Tabs appear in SearchTab declaration order. Switching tabs keeps the query and all
        // filters, since each lives in its own state.
        SegmentedControl(
            options = SearchTab.entries.map { it to it.title },
            selected = tab.value,
            onSelected = {
                tab.value = it
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Only the selected pane is composed, so leaving Messages cancels its pending search
        // effect and drops its hits.
        when (tab.value) {
            // The deep callback writes the shared flag, so the in-pane deep button and the menu
            // toggle stay in sync.
            SearchTab.Messages -> MessagesPane(
                client,
                query.value,
                agent.value,
                deep.value,
                { deep.value = it },
                onOpen,
            )
            // Chats and Machine results open with scroll target 0L rather than null.
            SearchTab.Chats -> ChatsPane(
                client,
                query.value,
                agent.value,
                archived.value,
                onOpen = { url -> onOpen(url, 0L) },
                onNewChatIn = onNewChatIn,
            )
            SearchTab.Machine -> {
                NativeSessionsPane(
                    client,
                    query.value,
                    onSelectSession = { sid -> onOpen(sid, 0L) },
                )
            }
        }
    }
}

// Row content for one session in the Chats list.
@Composable
private fun LazyItemScope.ChatsPaneItemContent(
    index: Int,
    items: List<Any>,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    pins: State<Map<String, Double>>,
    onNewChatIn: ((String, String) -> Unit)?,
    error: MutableState<String?>,
) {
    // The cast relies on the caller passing SessionInfo items; ChatsPane passes its filtered
    // session list.
    val s = items[index] as SessionInfo
    val isSelected = false
    // A session counts as pinned when its id is a key in the pins map, whatever time value is
    // stored.
    val pinned = pins.value.containsKey(s.id)
    val openSelf = remember(onOpen, s) { s.let { sess -> { onOpen(sess.id) } } }
    // The lambda reads pins.value when tapped, not when built, so it toggles against the latest
    // map. Pinning stores the current time in milliseconds as a Double; unpinning removes the key;
    // the whole updated map is then sent.
    val pinAction: () -> Unit = remember(scope, client, s, pins) {
        s.let { sess ->
            {
                val was = pins.value.containsKey(sess.id)
                val draft = pins.value.toMutableMap()
                if (was) draft.remove(sess.id) else draft[sess.id] = System.currentTimeMillis().toDouble()
                scope.launch {
                    // Clearing first means a pin attempt never leaves an older error visible
                    // alongside its own outcome.
                    error.value = null
                    try { client.updateSessionPins(draft) }
                    catch (e: Exception) { error.value = e.message ?: "failed to update pins" }
                }
            }
        }
    }
    // Deleting runs in the pane's coroutine scope, so leaving the screen cancels a request that is
    // still running.
    val deleteAction: () -> Unit = remember(scope, s, client) { s.let { sess -> { scope.launch { deleteSession(client, sess, error) } } } }
    // Only offered when the session knows its machine and path.
    // These local copies give the closure non-null Strings.
    val mid = s.machineId; val p = s.path
    val newChatAction = if (onNewChatIn != null && mid != null && p != null) {
        // Remembered with onNewChatIn and the session as keys, so a changed path or machine
        // rebuilds the closure.
        remember(onNewChatIn, s) { { onNewChatIn(mid, p) } }
    } else null
    // Archiving moves the session out of this list on the next sessions update, because ChatsPane
    // filters on the archive flag.
    val hideAction: () -> Unit = remember(scope, client, s) { s.let { sess -> { scope.launch { hideSession(client, sess, error) } } } }
    // isSelected is always false here, so no row in the search list ever appears selected.
    SessionRow(
        s,
        isSelected,
        pinned,
        false,
        openSelf,
        pinAction,
        deleteAction,
        newChatAction,
        hideAction,
    )
}

/** Deletes [s] for good; a failure shows as [error]. */
private suspend fun deleteSession(client: HappierClient, s: SessionInfo, error: MutableState<String?>) {
    // ErrorText.of turns the failure into the text shown above the list. Success does not clear
    // the error, so an older message stays until it is tapped or a pin attempt resets it.
    runCatching { client.deleteSession(s.id) }.onFailure { error.value = ErrorText.of(it) }
}

/** Moves [s] to the archive, out of the list; a failure shows as [error]. */
private suspend fun hideSession(client: HappierClient, s: SessionInfo, error: MutableState<String?>) {
    // Failures are reported the same way as in deleteSession, and success likewise leaves any
    // earlier error in place.
    runCatching { client.archive(s.id) }.onFailure { error.value = ErrorText.of(it) }
}
