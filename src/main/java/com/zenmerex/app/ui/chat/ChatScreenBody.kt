/*
 * Helpers the chat screen's rows are built from: they map transcript items to their row, gather
 * each row's reactions and buttons, and turn taps on messages and notes into callbacks. A reply
 * can be split into several items that share one row id. lastKeyOfRow records which item comes
 * last in each row, so reactions and buttons attach only to that item. Picking, forgetting and
 * forwarding actions write into MutableState holders the screen owns, and they run later on a tap.
 * jumpToMessageAction relies on scrollToKey, which scrolls within the loaded list and returns
 * false so the caller can fall back to controller.jumpTo.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.material3.SnackbarHostState
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.MessageButtons
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.SenderRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.RemoteFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The small pieces the chat screen's rows are built from.

/** The transcript row an item shows: its own key for a message, the row id for a reply's blocks. */
internal fun rowIdOf(item: ChatItem): String = (item as? ChatItem.AgentText)?.rowId ?: item.key

/** Row id → key of the row's last item, where the row's reactions and buttons are shown. */
internal fun lastKeyOfRow(items: List<ChatItem>): Map<String, String> =
    buildMap { items.forEach { put(rowIdOf(it), it.key) } }

/** Row id → the reactions on it. */
internal fun reactionsByRow(rows: Collection<RawMessage>): Map<String, List<Reaction>> = Reactions.collect(rows, Reactions.USER)

/** Row id → the buttons the agent offered under it. */
internal fun buttonsByRow(rows: Collection<RawMessage>, items: List<ChatItem>): Map<String, List<MessageButton>> =
    MessageButtons.collect(
        rows,
        items.filterIsInstance<ChatItem.AgentText>().mapNotNull { a ->
            a.rowId?.let { MessageButtons.Candidate(it, a.seq ?: 0L, a.text) }
        },
        items.filterIsInstance<ChatItem.User>().mapNotNull { it.seq },
    )

/** Only sent messages and replies can be picked for a batch action. */
internal fun ChatItem.chatScreenBodySelectable(): Boolean = when (this) {
    is ChatItem.User -> state == null
    is ChatItem.AgentText -> rejection == null
    else -> false
}

/**
 * The returned callback is an OpenSenderSession built from this sender and onOpenSession; it
 * serves directly as the no-argument tap action.
 */
internal fun SenderRef.senderOpenAction(onOpenSession: (String) -> Unit): () -> Unit = OpenSenderSession(onOpenSession, this)

/** Tapping a row while picking adds it to or takes it from the picked set. */
internal fun ChatItem.toggleSelectAction(selecting: MutableState<Set<String>>): () -> Unit =
    { selecting.value = if (key in selecting.value) selecting.value - key else selecting.value + key }

/** The drag handle of a pickable row: a press picks the row alone. */
internal fun ChatItem.handleSelectAction(selecting: MutableState<Set<String>>): () -> Unit =
    { if (key !in selecting.value) selecting.value = selecting.value + key }

/** The reactions shown under this item: only under the last item of its row. */
@Composable
internal fun ChatItem.chatScreenBodyReactionsOf(
    reactionsByRow: Map<String, List<Reaction>>,
    reactionEmoji: EmojiKeyboardState,
    agentName: String,
    lastKeyOfRow: Map<String, String>,
    shownRows: Map<String, RawMessage>,
    ui: ChatScreenUi,
    controller: ChatController,
    seenKeys: Set<String>,
    appearReady: MutableState<Boolean>,
): MessageReactions? {
    // Later items overwrite earlier ones in lastKeyOfRow, so for a reply split into three blocks
    // the first two return null here and only the third carries the reactions.
    val row = rowIdOf(this)
    if (lastKeyOfRow[row] != key) return null
    // The raw message behind the row; when the row is not among the shown rows, no picker is
    // offered, because a reaction needs it as its target.
    val target = shownRows[row]
    val list = reactionsByRow[row].orEmpty()
    // The user's own emoji, if any, is handed to the picker as the current choice.
    val mine = list.firstOrNull { it.mine }?.emoji
    // Picking an emoji reacts through controller.act on the target that Reactions.targetOf derives
    // from the raw row.
    val pick = target?.let { raw ->
        ReactionPick(mine, emoji = reactionEmoji) { emoji ->
            controller.act("") { c, sid -> c.react(sid, Reactions.targetOf(raw), emoji) }
        }
    }
    // With no reactions and no way to pick one, the item shows no reactions block at all.
    if (list.isEmpty() && pick == null) return null
    // Reactions count as already seen only once appearReady is set and this key is in seenKeys;
    // the lambda gives that same answer for every reaction.
    val seen = appearReady.value && key in seenKeys
    return MessageReactions(list, pick, agentName, who = list.isNotEmpty()) { _ -> seen }
}

/** The buttons under this reply: only under the last block of its row. */
internal fun ChatItem.AgentText.chatScreenBodyButtonsOf(
    lastKeyOfRow: Map<String, String>,
    buttonsByRow: Map<String, List<MessageButton>>,
): List<MessageButton>? {
    // The same last-item-of-row rule as for reactions applies here.
    val row = rowIdOf(this)
    if (lastKeyOfRow[row] != key) return null
    // An empty button list becomes null, so the caller draws nothing.
    return buttonsByRow[row]?.takeIf { it.isNotEmpty() }
}

/** A note as the chat shows it: a chat a note names is shown under its current title. */
internal fun ChatItem.Note.chatScreenBodyNoteShown(
    sessionId: State<String>,
    sessions: State<Map<String, SessionInfo>>,
    accountSettings: State<JsonObject?>,
): ChatItem.Note {
    // Only a note that names a different chat, and one known in sessions, is changed; a note
    // pointing at the current chat or an unknown chat comes back unchanged.
    val chat = actionChatId?.takeIf { it != sessionId.value }?.let { sessions.value[it] } ?: return this
    // An existing detail wins; the chat's title fills in only when detail is null.
    return copy(detail = detail ?: chat.title)
}

/** What tapping a note does: open the chat it names, or sign in on its computer. */
internal fun ChatItem.Note.chatScreenBodyNoteAction(
    session: SessionInfo?,
    machines: State<Map<String, MachineInfo>>,
    ui: ChatScreenUi,
    onOpenSession: (String) -> Unit,
): (() -> Unit)? = when (action) {
    // OpenChat needs a chat id; without one the note is not tappable.
    ChatItem.Note.Action.OpenChat -> actionChatId?.let { id -> { onOpenSession(id) } }
    // SignIn is offered only when this chat's computer is known and marked active; the tap opens
    // the params panel through ui.paramsOpen.
    ChatItem.Note.Action.SignIn -> session?.machineId?.takeIf { machines.value[it]?.active == true }?.let {
        { ui.paramsOpen = true }
    }
    // A note without an action gets no tap handler.
    null -> null
}

/** Offers to forget this one message. */
internal fun ChatItem.forgetAction(
    items: List<ChatItem>,
    forgetAuthor: String,
    sessionId: State<String>,
    client: HappierClient,
    session: SessionInfo?,
    forgetting: MutableState<ChatForget.Ask?>,
): () -> Unit = {
    val rows = client.transcript(sessionId.value).value.rows
    val refs = ChatForget.refsOf(this, { key -> rows[key]?.let { it.id to it.seq } })
    ChatForget.shownOf(this, forgetAuthor)?.let { shown ->
        forgetting.value = ChatForget.Ask(refs, null, 1, stopsAnswer = session?.isWorking == true, messages = listOf(shown))
    }
}

/** Offers to forget everything after this message. */
internal fun ChatItem.forgetSeqAction(
    items: List<ChatItem>,
    forgetAuthor: String,
    session: SessionInfo?,
    forgetting: MutableState<ChatForget.Ask?>,
): () -> Unit = {
    val seq = when (this) {
        is ChatItem.User -> seq
        is ChatItem.AgentText -> seq
        else -> null
    }
    if (seq != null) {
        // The count of messages shownAfter returns goes into the ask along with the messages
        // themselves.
        val after = ChatForget.shownAfter(items, seq, forgetAuthor)
        // This ask carries no refs of its own, only the seq to cut after; stopsAnswer is true
        // while the chat is working.
        forgetting.value = ChatForget.Ask(emptyList(), seq, after.size, stopsAnswer = session?.isWorking == true, messages = after)
    }
}

/** Forward this message: opens the forward sheet with it. */
internal fun ChatItem.forwardAction(
    messageContents: SessionMessageContents?,
    sourceTitle: String,
    controller: ChatController,
    forwarding: MutableState<ForwardRef?>,
): (() -> Unit)? {
    // Without message contents, forwarding is not offered: the null result hides the action.
    val contents = messageContents ?: return null
    return {
        // Only a Completed outcome opens the sheet, by becoming forwarding's value; any other
        // outcome shows a notice through controller.emit instead.
        when (val out = contents.forward(listOf(key), sourceTitle)) {
            is com.zenmerex.app.core.contracts.ActionOutcome.Completed -> forwarding.value = out.value
            else -> controller.emit("Это сообщение нельзя переслать")
        }
    }
}

/** Opening an attachment of a message. */
internal object ChatMessageDetailActions {
    /**
     * Returns a resolver the message view calls for each attachment; it yields null when the
     * contents are missing or attachmentTarget finds no place for the file.
     */
    fun askDetailAction(
        messageContents: SessionMessageContents?,
        client: HappierClient,
        mediaFiles: RemoteFiles?,
    ): (AttachmentHandle) -> FileTarget? = { handle ->
        messageContents?.let { attachmentTarget(it, client, mediaFiles, handle) }
    }
}

/** Where an attachment of a message lives, for opening it. */
internal fun attachmentTarget(
    messageContents: SessionMessageContents,
    client: HappierClient,
    mediaFiles: RemoteFiles?,
    handle: AttachmentHandle,
): FileTarget? {
    val ref = messageContents.remoteAttachment(handle) ?: return null
    // A copy already on this device opens straight from its local path, and no computer is needed.
    ref.localPath?.let { return FileTarget.local(java.io.File(it), ref.name, mimeType = ref.mimeType) }
    val sid = messageContents.chat.id
    // Otherwise the file lives on the chat's computer; an unknown chat, a chat without a machine,
    // or a ref without a remote path all give null.
    val machine = client.sessions.value[sid]?.machineId ?: return null
    val path = ref.path ?: return null
    // The remote target carries the chat id alongside the machine and path, and the size for
    // display.
    return FileTarget(machine, path, sid, ref.name, ref.sizeBytes, mimeType = ref.mimeType)
}

/** The action that scrolls to the message a reply quotes. */
internal fun CoroutineScope.jumpToMessageAction(
    latestReversed: State<List<ChatItem>>,
    controller: ChatController,
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int>,
    highlightKey: MutableState<String?>,
): (Long) -> Unit = { seq ->
    launch {
        // Searches the newest-first list for the user message or reply with this seq; other item
        // kinds have no seq and never match.
        val key = latestReversed.value.firstOrNull { item ->
            when (item) {
                is ChatItem.User -> item.seq == seq
                is ChatItem.AgentText -> item.seq == seq
                else -> false
            }
        }?.key
        // scrollToKey returns false when the key is no longer in the list, so both the not-found
        // case and that case end up with the controller.
        val scrolled = key != null && scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, key)
        // Handing seq to controller.jumpTo leaves it to the controller to reach a message outside
        // the loaded list.
        if (!scrolled) controller.jumpTo.value = seq
    }
}

/** Opens the chat a message links to, or says why it can't. */
internal fun CoroutineScope.openUserMessageSession(
    key: String,
    client: HappierClient,
    openChatById: (String) -> Unit,
    onOpenSession: (String) -> Unit,
    snackbar: SnackbarHostState,
) {
    launch {
        // A chat the client already knows opens at once through onOpenSession.
        if (client.sessions.value.containsKey(key)) return@launch onOpenSession(key)
        // Otherwise the client is asked for the chat; any failure counts as not found.
        val found = runCatching { client.refreshSession(key) }.getOrNull()
        // A chat found this way opens through openChatById; a missing one only shows a snackbar.
        if (found != null) openChatById(key) else snackbar.showSnackbar("Чат недоступен")
    }
}

/**
 * Scrolls the list to the item [key] and marks it for a moment; false when the item is not
 * in the list.
 */
internal suspend fun scrollToKey(
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    latestReversed: State<List<ChatItem>>,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int>,
    highlightKey: MutableState<String?>,
    key: String,
): Boolean {
    // The position in the reversed list; the scroll adds latestHead to it, because the list holds
    // that many items ahead of these.
    val index = latestReversed.value.indexOfFirst { it.key == key }
    if (index < 0) return false
    // Bottom following is switched off and the scroll is marked as the user's, so the list is
    // treated as moved away from the newest message.
    bottomFollow.following = false
    userScrolled.value = true
    // For example, index 4 with latestHead 2 scrolls to list position 6.
    listState.animateScrollToItem(index + latestHead.value)
    // The highlight lasts 1.5 s and is cleared only if no other jump replaced it meanwhile, so a
    // newer highlight is left in place.
    highlightKey.value = key
    delay(1_500)
    if (highlightKey.value == key) highlightKey.value = null
    return true
}

/** Pictures the agent made in the chat's folder between [from] and [to]. */
internal fun genTargets(
    entries: List<HappierClient.FsEntry>,
    session: SessionInfo?,
    sessionId: State<String>,
    from: Long,
    to: Long,
): List<FileTarget> {
    // Without a computer for the chat there is nowhere to open files from, so nothing is listed.
    val machine = session?.machineId ?: return emptyList()
    // Keeps entries modified within from..to inclusive whose name is of Image kind; each becomes a
    // target on the chat's computer in the current chat.
    return entries
        .filter { it.modifiedAt in from..to && FileTarget.kindOf(it.name, null) == com.zenmerex.app.core.model.FileKind.Image }
        .map { FileTarget(machine, it.path, sessionId.value, it.name, it.size) }
}

/** The connected account a spawned chat runs under, when a choice was made. */
internal fun chatAccountName(state: ConnectedAccounts.State, session: SessionInfo): String? =
    ConnectedAccounts.choiceOfSession(session.metadata)?.let { state.titleOf(it) }

/** Votes on a memory find of a recall plate. */
internal fun recallVoteAction(client: HappierClient, trace: MemoryTraces.Recall): (Int, MemoryTraces.Item, Boolean?) -> Unit =
    MemoryVoteHandler(client, trace)

/** Reads an agent reply aloud; the host releases its typing focus first. */
internal fun speak(
    item: ChatItem.AgentText,
    displayChat: ChatRef,
    host: ChatScreenHost,
    controller: ChatController,
    messageContents: SessionMessageContents?,
    client: HappierClient,
) {
    // The host lets go of typing focus before speech starts.
    host.beforeSpeak()
    // The text the message contents show for this key is preferred over the item's own text.
    val text = messageContents?.shown(item.key)?.text ?: item.text
    // A copy is made only when the two texts differ; otherwise the same item goes to the
    // controller.
    controller.speak(if (text == item.text) item else item.copy(text = text))
    // Focus goes back to the input afterwards, and a failing requestFocus is ignored.
    host.inputFocus?.let { runCatching { it.requestFocus() } }
}
