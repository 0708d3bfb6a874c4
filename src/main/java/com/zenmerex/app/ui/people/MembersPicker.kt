/*
 * Lists the own assistants and friends that can join a group and keeps the ticks in a
 * `GroupMemberSelection` inside a `NewGroupDraft`, either the caller's or a local one.
 * `membersPickerToggleId` updates ids, assistant picks and draft profiles together.
 * `membersPickerGo` turns the ticks into `onNext`'s arguments: bots that join directly, assistants
 * still to connect, a profile per assistant, bot bindings and, for an existing group, member
 * generations read in a coroutine. Buttons and `MembersPickerKeyHandler` reach the same toggle and
 * go logic, and `working` blocks both.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Notice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The members step of a group: friends and own assistants to tick, found by [GroupMemberSelection.query].
 * Ids in [members] are already in the group and not offered. Next hands over the picked people (own
 * assistants as their bots), the assistants still to connect, each assistant with its profile, the
 * bot bindings and, for the group [groupId], the member generations read for the bots.
 */
@Composable
internal fun MembersPickerPage(
    client: HappierClient,
    heading: String,
    friends: GroupFriends,
    members: Set<String>,
    onBack: () -> Unit,
    busy: Boolean,
    failed: String? = null,
    onNext: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    assistantsOnly: Boolean = false,
    selection: NewGroupDraft? = null,
    onClose: (() -> Unit)? = null,
    groupId: String = "",
) {
    // A caller-owned draft lets ticks, query and scroll outlive this page. Otherwise they last
    // only as long as this composition.
    val creation = selection ?: remember { NewGroupDraft() }
    val picks = creation.selection
    val scope = rememberCoroutineScope()
    val machines = client.machines.collectAsState()
    val prepareError = remember { mutableStateOf<String?>(null) }
    val preparing = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf<List<Assistants.Assistant>>(emptyList()) }
    val joined = remember { mutableStateOf<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>(emptyList()) }
    val confirmedGenerations = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Lets a toggled id be recognised as an own assistant rather than a friend.
    val ownById = friends.own.associateBy { it.id }
    // Friends that are still loading (null) give an empty list, existing members are dropped, and
    // an assistants-only picker offers no friends.
    val people = if (assistantsOnly) emptyList() else friends.people.orEmpty().filter { it.id !in members }
    // Assistants are filtered by their bot's id. One without a bot has a null id, which is never
    // in `members`, so it is always offered.
    val own = friends.own.filter { it.bot?.id !in members }
    // Matching uses the trimmed query while the field keeps the raw text.
    val query = picks.query.trim()
    // Only currently offered friends count, so a ticked id that has since become a member is
    // dropped.
    val picked = people.filter { it.id in picks.ids }
    // Own picks come from the stored map rather than the filtered list, so a ticked assistant
    // still counts when the search hides it.
    val pickedOwn = picks.assistants.values.toList()
    val working = busy || preparing.value
    val canProceed = picked.isNotEmpty() || pickedOwn.isNotEmpty()
    val go = {
        membersPickerGo(
            canProceed, working, creation, pickedOwn, onNext, picked, groupId, scope, joining, machines,
            confirmedGenerations, prepareError, joined, preparing, client,
        )
    }
    val toggle = { id: String -> membersPickerToggleId(working, picks, ownById, creation, prepareError, id) }
    // The key handler gets the same inputs as the button path, so a key press and the button act
    // identically.
    val keys = MembersPickerKeyHandler(
        picks.query, picks.ids, working, picks, ownById, creation, prepareError, canProceed, pickedOwn, onNext,
        picked, groupId, scope, joining, machines, confirmedGenerations, joined, preparing, client,
    )
    Column(Modifier.fillMaxSize().onPreviewKeyEvent(keys)) {
        GroupCreationHeader("Участники", heading, onBack, onClose)
        AppTextField(
            value = picks.query,
            onValueChange = { picks.query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("Найти") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
        )
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f), state = picks.scroll,
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
        ) {
            (prepareError.value ?: failed)?.let { message -> item { Notice(message, isError = true) } }
            // Own assistants match by name only; friends below match by name or username, both
            // ignoring case.
            val shownOwn = own.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
            if (shownOwn.isNotEmpty()) item {
                PickerCard("Ваши ассистенты", true) {
                    shownOwn.forEachIndexed { i, o ->
                        if (i > 0) GroupCreationRowDivider()
                        // The line shows the bot's id when there is one, but ticking always uses
                        // the assistant's own id.
                        PersonLine(o.name, o.bot?.id ?: o.id, "ваш ассистент", 40.dp, onClick = { toggle(o.id) }) {
                            Checkbox(o.id in picks.ids, { toggle(o.id) }, enabled = !working)
                        }
                    }
                }
            }
            val shown = people.filter {
                query.isEmpty() || it.name.contains(query, ignoreCase = true) || it.username.contains(query, ignoreCase = true)
            }
            if (shown.isNotEmpty()) item {
                PickerCard("Друзья", true) {
                    shown.forEachIndexed { i, p ->
                        if (i > 0) GroupCreationRowDivider()
                        // A friend with no handle is labelled "друг".
                        PersonLine(p.name, p.id, p.handle ?: "друг", 40.dp, onClick = { toggle(p.id) }) {
                            Checkbox(p.id in picks.ids, { toggle(p.id) }, enabled = !working)
                        }
                    }
                }
            }
            // The spinner shows only while friends are still unknown and friends are being
            // offered.
            if (friends.people == null && !assistantsOnly) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        }
        // The button also shows its busy state while generations are being read.
        GroupCreationAction("Далее", go, canProceed && !working, Icons.AutoMirrored.Outlined.ArrowForward, busy = working)
    }
}

/** Ticks or unticks [id]; unticking an own assistant also drops the profile set for it in [creation]. */
internal fun membersPickerToggleId(
    working: Boolean,
    selection: GroupMemberSelection,
    ownById: Map<String, OwnPick>,
    creation: NewGroupDraft,
    prepareError: MutableState<String?>,
    id: String,
) {
    // Ticks are frozen while work runs.
    if (working) return
    // Any change of ticks clears the last preparation error.
    prepareError.value = null
    val own = ownById[id]
    if (id in selection.ids) {
        selection.ids = selection.ids - id
        if (own != null) {
            selection.assistants = selection.assistants - id
            // The draft profile is keyed by the assistant's session id, so re-ticking later falls
            // back to the effective profile in `membersPickerGo`.
            creation.profiles.remove(own.assistant.session.id)
        }
    } else {
        selection.ids = selection.ids + id
        // A friend's id has no `ownById` entry, so it is added to `ids` only.
        if (own != null) selection.assistants = selection.assistants + (id to own)
    }
}

/**
 * Hands the picked members to [onDone]: an own assistant with a bot joins as that bot, bound to the
 * assistant's avatar key; one without a bot is left to connect. For an existing group ([groupId] set)
 * the bots' member generations are read first, with [preparing] on meanwhile.
 */
internal fun membersPickerGo(
    canProceed: Boolean,
    working: Boolean,
    creation: NewGroupDraft,
    pickedOwn: List<OwnPick>,
    onDone: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    picked: List<People.Person>,
    groupId: String,
    scope: CoroutineScope,
    joining: MutableState<List<Assistants.Assistant>>,
    machines: State<Map<String, MachineInfo>>,
    confirmedGenerations: MutableState<Map<String, Int>>,
    prepareError: MutableState<String?>,
    joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    preparing: MutableState<Boolean>,
    client: HappierClient,
) {
    // This repeats the button's enabled check, because key presses also land here.
    if (!canProceed || working) return
    prepareError.value = null
    // Account settings are read once, as they stand when Next is pressed.
    val settings = client.accountSettings.value
    // Only picked assistants that already have a bot join as members.
    val bots = pickedOwn.mapNotNull { own -> own.bot?.let { own to it } }
    // Bots whose session has no avatar key get no binding. For example, with two bots and one key,
    // the map has one entry.
    val bindings = bots.mapNotNull { (own, bot) -> Assistants.avatarKey(own.assistant.session)?.let { bot.id to it } }.toMap()
    // Bots are added to the people list as ordinary members, after the friends.
    val people = picked + bots.map { it.second }
    // Assistants without a bot are handed over separately, to be connected.
    joining.value = pickedOwn.filter { it.bot == null }.map { it.assistant }
    // Every picked assistant gets a profile, bot or not. The draft's choice wins; otherwise
    // `TeamProfiles.effective` is used with the avatar key (empty when missing) and the group id,
    // or null for a new group.
    joined.value = pickedOwn.map { own ->
        val key = Assistants.avatarKey(own.assistant.session).orEmpty()
        own.assistant to (creation.profiles[own.assistant.session.id] ?: TeamProfiles.effective(settings, key, groupId.ifEmpty { null }))
    }
    // A new group has no generations to read, so `onDone` runs at once with an empty map.
    if (groupId.isEmpty()) {
        onDone(people, joining.value, joined.value, bindings, emptyMap())
        return
    }
    // `preparing` is set before the launch so the page locks immediately, and the `finally` block
    // clears it on every outcome.
    preparing.value = true
    scope.launch {
        try {
            // Generations are read one bot at a time. A single failure skips `onDone`, and the
            // earlier reads are not kept.
            confirmedGenerations.value = bots.associate { (_, bot) -> bot.id to client.groupMemberGeneration(groupId, bot.id) }
            onDone(people, joining.value, joined.value, bindings, confirmedGenerations.value)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of showing as a
            // preparation error.
            throw e
        } catch (e: Exception) {
            // Any other failure stays on this page as a notice, and the picks are kept so Next can
            // be pressed again.
            prepareError.value = ErrorText.of(e, "Не удалось подготовить участников")
        } finally {
            preparing.value = false
        }
    }
}
