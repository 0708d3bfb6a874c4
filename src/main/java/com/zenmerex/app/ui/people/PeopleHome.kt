/*
 * Renders the People list screen from the client's sessions, settings, identity, names and friends
 * flows. It derives the visible people chats (own assistants' chats excluded), splits them into
 * pinned and the rest, and works out which friends have no chat yet. A non-empty search query
 * switches the list into a results mode that replaces the normal sections. All user actions go
 * through peopleHomeContentAct, which shares the busy, error and round state: busy holds the key
 * of the single running action, error feeds the notice above the list, and round is bumped after
 * every action. Deleting a chat, creating a group and showing a blocked person's page are overlays
 * driven by local state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The People space: the people chats (pinned ones first, in their saved order), friend requests
 * waiting for an answer and friends without a chat yet; the search finds chats, people and
 * messages. A tap on a chat goes to [onSelectMine]; a tap on one's own assistant among the
 * friends goes to [onOpenBot], on a blocked one to their page (their chats are hidden, the page
 * unblocks); [onInvite] invites a friend. [pickedKey] is the chat shown beside the list.
 */
@Composable
fun PeopleHome(
    client: HappierClient,
    onSelectMine: (String) -> Unit,
    onInvite: () -> Unit,
    modifier: Modifier = Modifier,
    pickedKey: String? = null,
    prefs: AppPrefs,
    onOpenBot: (String) -> Unit,
    embedded: Boolean = false,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    val friends by client.friends.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the key of the one running action, such as "open-<id>" or "delete-<id>". Rows compare
    // against it to show their busy state.
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Incremented after every finished action by peopleHomeContentAct.
    val round = remember { mutableIntStateOf(0) }
    // Bumped by peopleHomeContentChatsPageSaveOrder after each attempt to save the pin order.
    val pinReset = remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<SessionInfo?>(null) }
    var newGroup by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf<People.Person?>(null) }
    val myId = me?.id
    // The pin semantics receive these state holders rather than plain values, so they read the
    // latest me and names instead of the values from the first composition.
    val meState = rememberUpdatedState(me)
    val namesState = rememberUpdatedState(names)
    // Remembered per onSelectMine and client, so a new callback or client gives a new opener.
    val toChat = remember(onSelectMine, client) { OpenWithReference(onSelectMine, client, scope, busy, error, round) }
    // A blocked person's profile page opens in place of the chat.
    val open = { p: People.Person -> if (People.isBlocked(People.member(p), settings)) page = p else toChat(p) }

    // Own assistants' chats live under Assistants; People shows the chats among people.
    val own = remember(sessions, settings) { OwnAssistants.ownBusiness(sessions.values, settings).map { it.id }.toSet() }
    val chats = remember(sessions, settings, own) { People.visibleChats(sessions.values, settings).filter { it.id !in own } }
    // Pinned rows follow the saved pin order. Pinned ids with no visible chat are dropped by
    // mapNotNull, while rest keeps the order of chats.
    val pins = People.pins.keys(settings)
    val pinned = pins.mapNotNull { id -> chats.firstOrNull { it.id == id } }
    val rest = chats.filter { it.id !in pins }
    val circle = remember(friends, settings) { People.circle(friends) }
    // The peer ids of all visible chats, used below to find friends who have no chat yet.
    val withChat = remember(chats, myId) { chats.mapNotNull { People.peerOf(it, myId)?.id }.toSet() }
    val policy = NotifyPolicy.of(settings)
    // An empty trimmed query makes found null, which keeps the list in its normal mode.
    val q = query.trim().lowercase()
    val found = if (q.isEmpty()) null else chats.filter { People.chatName(it, myId, names).lowercase().contains(q) }
    val foundPeople = if (q.isEmpty()) emptyList() else circle.friends.filter { it.name.lowercase().contains(q) || it.username.lowercase().contains(q) }
    // Message search gets the raw, untrimmed query.
    val messages = rememberMessageSearch(client, query)

    @Composable
    fun chatRow(s: SessionInfo, pinIndex: Int?) {
        // pinIndex is the row's 0-based place among the pinned rows, and null means unpinned.
        val isPinned = pinIndex != null
        var menu by remember { mutableStateOf(false) }
        Box {
            PeopleChatRow(
                client = client, session = s, title = People.chatName(s, myId, names), prefs = prefs,
                selected = s.id == pickedKey, onBusy = { error.value = it },
                onClick = { onSelectMine(s.id) }, pinned = isPinned, muted = policy.muted(s.id),
                modifier = Modifier.onSecondaryClick { menu = true }.let { row ->
                    // A pinned row can be moved up and down by the accessibility actions.
                    if (pinIndex == null) row
                    else row.semantics(properties = PinHandleSemantics(s, pinIndex, pinned.map { it.id }, meState, namesState, scope, client, error, pinReset))
                },
            )
            DropdownMenu(menu, { menu = false }) {
                val m = policy.muted(s.id)
                MenuItem(if (isPinned) "Открепить" else "Закрепить") {
                    // The menu is closed first, then the pin action is built with the current
                    // pinned flag and invoked at once.
                    menu = false; PinAction(s, client, isPinned, scope, busy, error, round)()
                }
                MenuItem(if (m) "Включить звук" else "Без звука") {
                    menu = false
                    // m is the current muted flag, and the setting update runs under the key
                    // "mute-<id>".
                    peopleHomeContentAct(scope, busy, error, round, "mute-${s.id}") { client.updateAccountSettings(MuteChatPolicy(s, m)) }
                }
                // This only opens the confirmation dialog below; nothing is deleted yet.
                MenuItem("Удалить чат") { menu = false; deleting = s }
            }
        }
    }

    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText("Люди", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            IconButton(onClick = { newGroup = true }, title = "Новая группа") { Icon(Icons.Outlined.GroupAdd, null) }
            IconButton(onClick = onInvite, title = "Пригласить друга") { Icon(Icons.Outlined.PersonAdd, null) }
        }
        SearchPill(query, { query = it }, "Поиск", Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp))
        // Dismissing the notice clears error, and any new action clears it too.
        error.value?.let { Notice(it, isError = true, modifier = Modifier.padding(horizontal = 12.dp), onDismiss = { error.value = null }) }
        LazyColumn(Modifier.fillMaxSize()) {
            // In search mode the early return hides requests, pinned chats and lonely friends.
            if (found != null) {
                // Each section uses its own key prefix ("f:", "p:", "in:", "fr:"), so a chat id
                // and a person id can never collide in one LazyColumn.
                items(found, key = { "f:" + it.id }) { chatRow(it, null) }
                if (foundPeople.isNotEmpty()) {
                    item { PeopleSectionTitle("Друзья", Modifier.padding(start = 20.dp, top = 12.dp, bottom = 2.dp)) }
                    items(foundPeople, key = { "p:" + it.id }) { p -> PersonLine(p, busy.value == "open-${p.id}") { open(p) } }
                }
                messageResults(client, messages, query, sessions, myId, names, startOfToday()) { onSelectMine(it.chat) }
                // The empty hint looks only at chats and people, so it can appear above message
                // results.
                if (found.isEmpty() && foundPeople.isEmpty()) item { PeopleHint("Никого не нашлось.", Modifier.padding(horizontal = 12.dp)) }
                return@LazyColumn
            }
            if (circle.incoming.isNotEmpty()) {
                item { PeopleSectionTitle("Хотят дружить", Modifier.padding(start = 20.dp, top = 12.dp, bottom = 2.dp)) }
                items(circle.incoming, key = { "in:" + it.id }) { p ->
                    Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { PersonLine(p, false) {} }
                        val state = FriendRequests.of(client).stateOf(p.id)
                        // A request to send for this person is made through FriendRequests, with
                        // addFriendAction passed as the work to run.
                        FriendRequestButton(state, asked = false) { FriendRequests.of(client).send(p.id) { addFriendAction(client, p) } }
                    }
                }
            }
            // indexOf gives the row's position in the pinned list, for example 0 for the top
            // pinned chat.
            items(pinned, key = { it.id }) { s -> chatRow(s, pinned.indexOf(s)) }
            items(rest, key = { it.id }) { s -> chatRow(s, null) }
            // Friends whose id is the peer of no visible chat.
            val lonely = circle.friends.filter { it.id !in withChat }
            if (lonely.isNotEmpty()) {
                item { PeopleSectionTitle("Друзья", Modifier.padding(start = 20.dp, top = 12.dp, bottom = 2.dp)) }
                items(lonely, key = { "fr:" + it.id }) { p ->
                    val bot = p.assistantOf != null || People.isMyAssistant(settings, p.id, p.key)
                    PersonLine(p, busy.value == "open-${p.id}") { if (bot) onOpenBot(p.id) else open(p) }
                }
            }
            // The welcome hint appears only when there are no chats and the circle is empty.
            if (chats.isEmpty() && circle.isEmpty()) {
                item {
                    Column(Modifier.padding(16.dp)) {
                        PeopleHint("Здесь будут чаты с друзьями. Пригласите друга — и пишите ему.")
                        TextButton(onClick = onInvite) { AppText("Пригласить друга") }
                    }
                }
            }
        }
    }

    // Confirming clears deleting before the delete starts, so the dialog closes even while the
    // action runs under "delete-<id>".
    deleting?.let { s ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { AppText("Удалить чат «${People.chatName(s, myId, names)}»?") },
            text = { AppText("Чат пропадёт из списка на всех ваших устройствах.") },
            destructive = true,
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    peopleHomeContentAct(scope, busy, error, round, "delete-${s.id}") { deleteChatOf(client, s) }
                }) { AppText("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { AppText("Отмена") } },
        )
    }
    if (newGroup) {
        // A successful creation closes the page and opens the new chat by its id.
        NewGroupPage(client, onBack = { newGroup = false }, onCreated = { id -> newGroup = false; onSelectMine(id) })
    }
    page?.let { p ->
        val chat = People.chatWith(sessions.values, p.id)
        // Without a chat, the empty id is used for the muted lookup and passed to the page.
        val muted = policy.muted(chat?.id.orEmpty())
        // Dismissing the full-screen dialog clears page, and onBack and onGone do the same.
        androidx.compose.ui.window.Dialog({ page = null }, com.zenmerex.app.ui.files.fullScreenDialogProperties()) {
            PersonProfilePage(
                client, p.id, p.name, p.handle, chat?.id.orEmpty(), memberLine(People.member(p), myId).orEmpty(), muted,
                onMute = { chat?.let { scope.launch { setChatMuted(client, it, muted) { e -> error.value = e } } } },
                onBack = { page = null },
                onGone = { page = null },
                onOpenChat = onSelectMine,
            )
        }
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) {
    androidx.compose.material3.DropdownMenuItem(text = { AppText(label) }, onClick = onClick)
}

/** A person in a list: picture and name; a tap goes to [onClick]; [busy] while their chat opens. */
@Composable
private fun PersonLine(p: People.Person, busy: Boolean, onClick: () -> Unit) {
    // The row stops taking taps while busy, so its chat is not opened twice.
    ChatRowFrame(
        modifier = Modifier.clickable(enabled = !busy, onClickLabel = "Открыть", onClick = onClick),
        avatar = { PersonAvatar(p.name, p.id, 40.dp) },
        head = { AppText(p.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, style = nameStyle) },
    ) {
        // The second line is shown only when the person has a handle.
        p.handle?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = previewStyle) }
    }
}

/**
 * Runs [block] as the list's action [key]: [busy] holds the key meanwhile, a failure goes to
 * [error], and [round] counts every finished action so the rows re-read their state.
 */
internal fun peopleHomeContentAct(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    round: MutableIntState,
    key: String,
    block: suspend () -> Unit,
) {
    // One action at a time: a second tap while one runs is ignored.
    if (busy.value != null) return
    // busy is set before launching, so a tap arriving before the coroutine starts is already
    // refused.
    busy.value = key
    // Any previous error is cleared as soon as a new action starts.
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends quietly, while finally still
            // frees busy and bumps round.
            throw e
        } catch (e: Exception) {
            // The failure is turned into text for the notice, with a fallback message.
            error.value = ErrorText.of(e, "Не получилось")
        } finally {
            busy.value = null
            // round grows after success and failure alike.
            round.intValue++
        }
    }
}

/** Saves the pinned chats in the [order] given; [pinReset] bumps so a dragged row settles again. */
internal fun peopleHomeContentChatsPageSaveOrder(
    scope: CoroutineScope,
    client: HappierClient,
    error: MutableState<String?>,
    pinReset: MutableIntState,
    order: List<String>,
) {
    scope.launch {
        // The pin order is saved through the account settings, and a failure only shows a message.
        runCatching { client.updateAccountSettings { People.pins.withOrder(it, order) } }
            .onFailure { error.value = ErrorText.of(it, "Порядок не сохранился") }
        // Bumped whether or not the save worked, so the dragged row settles either way.
        pinReset.intValue++
    }
}

/** Opens (or starts) the direct chat with [p] and hands its id to [onOpenChat]. */
internal fun peopleHomeContentOpenWith(
    onOpenChat: (String) -> Unit,
    client: HappierClient,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    round: MutableIntState,
    p: People.Person,
) {
    // The key "open-<id>" matches the busy check in PersonLine. If another action is running, the
    // open is ignored.
    peopleHomeContentAct(scope, busy, error, round, "open-${p.id}") { onOpenChat(client.peopleChat(p)) }
}
