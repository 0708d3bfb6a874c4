/*
 * Draws a single chat-list item, using values and callbacks passed in from the chat screen.
 * Content branches on the item's kind and hands it either to a private helper or straight to a
 * view composable. The helpers build each action callback inside remember, keyed on the values
 * that callback captures, so the lambda is rebuilt only when one of those keys changes. Where an
 * action does not apply, such as forgetting being off, a send still pending or a reply still
 * streaming, the helper passes null instead of a callback. Screen-level values arrive as State
 * holders and are read through .value, either during composition or when a callback runs.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.GeneratedImages
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.games.GameCardItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Draws one item of the chat list, by its kind, with the callbacks each view needs.
 */
class ChatItemContent(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents?,
    private val onOpenSession: (String) -> Unit,
    private val forgetsHere: Boolean,
    private val sessionId: State<String>,
    private val client: HappierClient,
    private val items: List<ChatItem>,
    private val forgetting: MutableState<ChatForget.Ask?>,
    private val session: SessionInfo?,
    private val forgetAuthor: String,
    private val onReply: () -> Unit,
    private val onAsk: (String) -> Unit,
    private val forwarding: MutableState<ForwardRef?>,
    private val controller: ChatController,
    private val sourceTitle: String,
    private val onSelect: () -> Unit,
    private val group: BubbleGroup,
    private val content: MessageContent,
    private val mediaFiles: RemoteFiles,
    private val assistantChat: Boolean,
    private val latestReversed: State<List<ChatItem>>,
    private val scope: CoroutineScope,
    private val bottomFollow: ChatBottomFollow,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val listState: LazyListState,
    private val highlightKey: MutableState<String?>,
    private val openChatById: (String) -> Unit,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject>,
    private val machines: State<Map<String, MachineInfo>>,
    private val memoryTraceShown: Boolean,
    private val memoryTrace: MemoryTraces.Settings,
    private val memoryVotes: Map<String, MemoryTraces.Vote>,
    private val openMemory: () -> Unit,
    private val phoneResults: Map<String, PhoneActions.Result>,
    private val reactionsByRow: Map<String, List<Reaction>>,
    private val reactionEmoji: EmojiKeyboardState,
    private val agentName: String,
    private val lastKeyOfRow: Map<String, String>,
    private val shownRows: Map<String, RawMessage>,
    private val ui: ChatScreenUi,
    private val seenKeys: Set<String>,
    private val appearReady: MutableState<Boolean>,
    private val prefs: AppPrefs,
    private val snackbar: SnackbarHostState,
    private val workspaceOpen: MutableState<Boolean>,
    private val activeOptionsKey: String,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val buttonsByRow: Map<String, List<MessageButton>>,
    private val speakingNow: Speaker.State,
    private val scheduleOpen: MutableState<Boolean>,
    private val scheduledHere: State<List<ScheduledItem>>,
    private val accountsState: State<ConnectedAccounts.State>,
    private val genImages: State<List<HappierClient.FsEntry>>,
) {

    /** Draws [item] by its kind. */
    @Composable
    fun Content() {
        // The property is copied into a local, so each branch of the when below sees it smart-cast
        // to its own subtype.
        val item = item
        // Each branch draws one item kind. TurnMark draws nothing, and every other kind maps to
        // exactly one view or helper.
        when (item) {
            is ChatItem.User -> UserItem(item)

            is ChatItem.Plan -> PlanCard(item)

            is ChatItem.ToolGroup -> ToolGroupCard(item)

            is ChatItem.NoteGroup -> run {
                // The item is already smart-cast to NoteGroup here; the alias only names it for
                // the view call below.
                val noteGroup = item
                // The keys are the State holders, not their values, so the lambda stays the same
                // across updates. It still reads the current session id, sessions map and account
                // settings each time a note is opened.
                val onOpen = remember(sessionId, sessions, accountSettings) {
                    { note: ChatItem.Note ->
                        chatNoteShown(sessionId.value, sessions.value, accountSettings.value, note)
                    }
                }
                // session and onOpenSession are keyed by value, but machines is keyed by holder,
                // so the machines map is read only when a note action runs.
                val onAction = remember(session, machines, onOpenSession) {
                    { note: ChatItem.Note -> chatNoteAction(session, machines.value, ui, onOpenSession, note) }
                }
                NoteGroupView(noteGroup, onOpen, onAction)
            }

            is ChatItem.TurnSummary -> Column {
                // Generated images are shown only when the turn has both a start and an end time.
                // For example, startAt 1_000_000 and endAt 1_030_000 pass a window that runs to
                // 1_090_000.
                if (item.startAt != null && item.endAt != null) {
                    // The images generated during the turn, with a minute's grace after its end.
                    GeneratedImages(
                        chatGenTargets(
                            genImages.value,
                            session,
                            sessionId.value,
                            item.startAt,
                            item.endAt + 60_000,
                        ),
                    )
                }
                // Keyed on the MutableState holder, so one lambda toggles workspaceOpen for as
                // long as that holder lives.
                val onChip = remember(workspaceOpen) { { chatWorkspaceToggle(workspaceOpen) } }
                TurnSummaryChip(item, onChip)
            }

            // Draws nothing.
            is ChatItem.TurnMark -> Unit

            is ChatItem.AgentText -> AgentItem(item)

            is ChatItem.Reasoning -> ReasoningView(item)

            is ChatItem.Tool -> ToolCard(item)

            is ChatItem.MemoryTrace -> MemoryItem(item)

            is ChatItem.Receipt -> ReceiptCard(item, openMemory)

            is ChatItem.GameCard -> GameCardItem(client, item.gameId, item.invite)

            is ChatItem.PhoneAction -> PhoneActionItem(
                item.request,
                sessionId.value,
                assistantChat && session?.let { People.isChat(it) } != true,
                phoneResults,
            )

            is ChatItem.Note -> NoteView(chatNoteShown(sessionId.value, sessions.value, accountSettings.value, item), chatNoteAction(session, machines.value, ui, onOpenSession, item))

            is ChatItem.SubAgent -> SubAgentItem(item)
        }
    }

    /** A user message: a peer bubble when another sender wrote it, the user's own bubble otherwise. */
    @Composable
    private fun UserItem(item: ChatItem.User) {
        // A non-null from marks a message sent by another session, which is drawn as a peer
        // bubble. A null from falls to the user's own bubble in the else branch.
        if (item.from != null) {
            val from = item.from
            // This is null when the sending session is not in the current sessions map. In that
            // case the bubble gets no avatar and no open callback.
            val senderSession = sessions.value[from.sessionId]
            // The label is built from the sender reference together with the sessions map and
            // account settings, so it is computed even when senderSession is null.
            val senderLabel = MessageSenders.label(
                from,
                sessions.value,
                accountSettings.value
            )
            // Null when there are no message contents for this session.
            val copyText = messageContents?.copyText(item.key)
            // Only an assistant sender gets an avatar, taken from the account settings.
            val senderAvatar = senderSession
                ?.takeIf(Assistants::isAssistant)
                ?.let { s -> Assistants.avatarOf(accountSettings.value, s) }
            // Opening the sender is offered only when its session is known. The callback opens it
            // by the id stored on from.
            val onOpen = if (senderSession != null) {
                remember(onOpenSession, from) {
                    { onOpenSession(from.sessionId) }
                }
            } else null
            // Reactions are looked up through the constructor's item, which is the same object
            // passed to this helper.
            val reactions = reactionsOf()
            // Null when forgetting is off in this chat. Otherwise the callback hands the item, the
            // whole list and the current session id to chatForget.
            val onForget = if (!forgetsHere) null else {
                remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                    {
                        chatForget(item, items, forgetAuthor, sessionId.value, client, session, forgetting)
                    }
                }
            }
            // The sequence-based forget also needs a seq on the item, so a message without one
            // gets only the single forget.
            val onForgetSeq = if (!forgetsHere || item.seq == null) null else {
                remember(forgetting, items, session, forgetAuthor, item) {
                    { chatForgetSeq(item, items, forgetAuthor, session, forgetting) }
                }
            }
            // Peer messages can always be forwarded. The callback passes the item, its contents
            // and the source title into chatForward, which writes to forwarding.
            val onForward = remember(forwarding, messageContents, controller, sourceTitle, item) {
                {
                    chatForward(
                        item,
                        messageContents,
                        sourceTitle,
                        controller,
                        forwarding,
                    )
                }
            }
            // Media paths are resolved against this session's message contents, the client and the
            // remote files store.
            val onOpenMedia = remember(messageContents, client, mediaFiles) {
                { path: String ->
                    chatOpenMedia(
                        messageContents,
                        client,
                        mediaFiles,
                        path,
                    )
                }
            }
            // The arguments are positional, so their order must match PeerBubble's parameter list.
            PeerBubble(
                item,
                senderLabel,
                senderAvatar,
                onOpen,
                onReply,
                onAsk,
                reactions,
                onForward,
                onSelect,
                group,
                content,
                onOpenMedia,
                copyText,
                onForget,
                onForgetSeq,
            )
        } else {
            // From here on the message is the user's own. A null state means a settled message; a
            // non-null state marks a local send still in progress or stopped.
            val copyText = messageContents?.copyText(item.key)
            // Reactions are built the same way as for peer bubbles.
            val reactions = reactionsOf()
            // Forwarding is offered only once the message is settled, meaning its state is null.
            val onForward = if (item.state != null) null else {
                remember(forwarding, messageContents, controller, sourceTitle, item) {
                    {
                        chatForward(
                            item,
                            messageContents,
                            sourceTitle,
                            controller,
                            forwarding,
                        )
                    }
                }
            }
            // A send that failed, waits or is paused can be retried or cancelled.
            val onRetry = item.localId?.takeIf {
                // A message with state "failed", "waiting" or "paused" and a localId gets retry.
                // Any other state, or no localId, gives null.
                item.state == "failed" || item.state == "waiting" || item.state == "paused"
            }?.let { id ->
                remember(controller, id) {
                    { controller.retry(id) }
                }
            }
            // Cancel uses the same three states and the same localId requirement as retry.
            val onCancel = item.localId?.takeIf {
                item.state == "failed" || item.state == "waiting" || item.state == "paused"
            }?.let { id ->
                remember(controller, id) {
                    { controller.cancel(id) }
                }
            }
            // Stopping is offered only while the state is "uploading" and a localId exists.
            val onStop = item.localId?.takeIf { item.state == "uploading" }
                ?.let { id -> remember(controller, id) { { controller.stopUpload(id) } } }
            // Deleting is offered only for settled messages, and the whole item is handed to the
            // controller.
            val onDelete = if (item.state != null) null else {
                remember(controller, item) {
                    { controller.delete(item) }
                }
            }
            // Editing is offered outside assistant chats only.
            val onEdit = if (assistantChat) null else item.seq?.let {
                // Editing also needs a seq. The callback passes the controller, the seq, prefs and
                // onOpenSession on to chatEdit.
                seq -> remember(controller, seq, prefs, item, onOpenSession) { { chatEdit(controller, seq, prefs, item, onOpenSession) } }
            }
            // Offered only in Codex sessions.
            val onCodex = if (session?.agent != AgentKind.codex) null
                else item.seq?.let { seq -> remember(seq) { { chatCodexAction(ui, seq) } } }
            // Needs forgetting to be on and the message to be settled; a pending send cannot be
            // forgotten.
            val onForgetOne = if (!forgetsHere || item.state != null) null else {
                remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                    {
                        chatForget(item, items, forgetAuthor, sessionId.value, client, session, forgetting)
                    }
                }
            }
            // Adds a seq requirement on top of the conditions for onForgetOne.
            val onForgetSeq = if (!forgetsHere || item.state != null || item.seq == null) null
                else remember(forgetting, items, session, forgetAuthor, item) {
                    { chatForgetSeq(item, items, forgetAuthor, session, forgetting) }
                }
            // Always present, even for pending messages.
            val onAnchor = remember(controller, item) { { controller.anchor(item) } }
            // Keyed on State holders and the controller. The scroll reads the latest reversed list
            // and head index at the moment it runs, not when the bubble was composed.
            val onScrollTo = remember(
                latestReversed,
                scope,
                bottomFollow,
                userScrolled,
                latestHead,
                listState,
                highlightKey,
                controller
            ) {
                { key: String ->
                    chatScrollTo(
                        scope,
                        latestReversed,
                        controller,
                        bottomFollow,
                        listState,
                        userScrolled,
                        latestHead,
                        highlightKey,
                        key
                    )
                }
            }
            // Reopening a target chat goes through the client in scope, and chatReopen is also
            // given the snackbar.
            val onReopen = remember(client, scope, openChatById, onOpenSession) {
                { target: String ->
                    chatReopen(
                        client,
                        scope,
                        openChatById,
                        onOpenSession,
                        snackbar,
                        target,
                    )
                }
            }
            // This is the same media-opening callback as for peer bubbles.
            val onOpenMedia = remember(messageContents, client, mediaFiles) {
                { path: String ->
                    chatOpenMedia(
                        messageContents,
                        client,
                        mediaFiles,
                        path,
                    )
                }
            }
            // The arguments are positional, so their order must match UserBubble's parameter list.
            // Any callback left null above is passed as null.
            UserBubble(
                item,
                onRetry,
                onCancel,
                onAnchor,
                onDelete,
                onEdit,
                onCodex,
                onReply,
                onScrollTo,
                reactions,
                onForward,
                onReopen,
                onSelect,
                onAsk,
                group,
                content,
                onOpenMedia,
                copyText,
                onStop,
                onForgetOne,
                onForgetSeq,
            )
        }
    }

    /** An agent reply: a rejection card, or the markdown bubble with its buttons below. */
    @Composable
    private fun AgentItem(item: ChatItem.AgentText) {
        // A non-null rejection replaces the whole reply with a rejection card. No buttons row is
        // drawn in that case.
        val rejected = item.rejection
        if (rejected != null) {
            RejectedAnswerView(item, rejected)
        } else Column {
            // The addressee heads only the first bubble of a group.
            val label: (@Composable RowScope.() -> Unit)? =
                item.to?.takeIf {
                    // The label is built only when item.to is set and group.top is false;
                    // otherwise it is null.
                    !group.top
                }?.let { target ->
                    { RecipientLabel(target, sessions.value, accountSettings.value, onOpenSession) }
                }
            // The item counts as selected when its key equals the key whose options are currently
            // open.
            val isSelected = item.key == activeOptionsKey
            val reactions = reactionsOf()
            // Speaking needs a speaker on the controller, a finished reply and text that is not
            // blank. Missing any of these gives null, which is also what the buttons row receives.
            val onSpeak: (() -> Unit)? =
                if (controller.speakerState == null || item.streaming || item.text.isBlank()) null
                else remember(displayChat, messageContents, client, host, controller, item) {
                    { chatSpeak(item, displayChat, host, controller, messageContents, client) }
                }
            // Retrying an agent reply is not offered in assistant chats or while it streams, and
            // it needs a seq.
            val onRetry =
                if (assistantChat || item.streaming) null else item.seq?.let { seq ->
                    remember(controller, onOpenSession, seq) {
                        { chatRetryAgent(controller, onOpenSession, seq) }
                    }
                }
            // Unlike onForgetSeq below, this condition does not exclude a streaming reply. It
            // needs only forgetting to be on and a seq.
            val onForget = if (!forgetsHere || item.seq == null) null else remember(
                sessionId,
                client,
                items,
                forgetting,
                session,
                forgetAuthor,
                item,
            ) {
                { chatForget(item, items, forgetAuthor, sessionId.value, client, session, forgetting) }
            }
            // Streaming replies cannot be forgotten by sequence.
            val onForgetSeq =
                if (!forgetsHere || item.seq == null || item.streaming) null
                else remember(forgetting, items, session, forgetAuthor, item) {
                    {
                        chatForgetSeq(
                            item,
                            items,
                            forgetAuthor,
                            session,
                            forgetting
                        )
                    }
                }
            // Copying and opening options both go through the controller; options are selected by
            // item key.
            val onCopy = remember(controller) { { text: String -> controller.copyText(text) } }
            val onOptions = remember(controller) { { key: String -> controller.select(key) } }
            // Agent replies can always be forwarded, streaming or not.
            val onForward = remember(forwarding, messageContents, controller, sourceTitle, item) {
                {
                    chatForward(
                        item,
                        messageContents,
                        sourceTitle,
                        controller,
                        forwarding,
                    )
                }
            }
            // Opens media the same way as for user bubbles.
            val onOpenMedia = remember(messageContents, client, mediaFiles) {
                { path: String ->
                    chatOpenMedia(
                        messageContents,
                        client,
                        mediaFiles,
                        path,
                    )
                }
            }
            // label, onForget and onForgetSeq are passed by name, while the rest are positional.
            AgentMarkdown(
                item,
                isSelected,
                onCopy,
                onOptions,
                onReply,
                reactions,
                onForward,
                onSelect,
                onSpeak,
                onRetry,
                onAsk,
                group,
                content,
                onOpenMedia,
                label = label,
                onForget = onForget,
                onForgetSeq = onForgetSeq,
            )
            // chatButtonsOf returns null when this item has no buttons row. The lookup uses the
            // row maps, and lastKeyOfRow is among them.
            val buttons = chatButtonsOf(lastKeyOfRow, buttonsByRow, item)
            if (buttons != null) {
                // Pressing a button sends it through the controller.
                val onPress = remember(controller) { { button: MessageButton -> controller.send(button) } }
                // Scheduling only opens the schedule sheet by setting scheduleOpen.
                val onSchedule = remember(scheduleOpen) { { scheduleOpen.value = true } }
                val onStopSpeaking = remember(controller) { { controller.stopSpeaking() } }
                // The current time is read on each recomposition. The speaking flag is true only
                // when the speaker is Busy with this item's key.
                MessageButtonsRow(
                    buttons,
                    scheduledHere.value,
                    System.currentTimeMillis(),
                    (speakingNow as? Speaker.State.Busy)?.key == item.key,
                    onPress,
                    onSchedule,
                    onSpeak,
                    onStopSpeaking,
                )
            }
        }
    }

    /** A memory trace, drawn by the kind of trace it carries. */
    @Composable
    private fun MemoryItem(item: ChatItem.MemoryTrace) {
        // Each of the three trace kinds gets its own card.
        when (val trace = item.trace) {
            is MemoryTraces.Recall -> {
                // Keyed on the trace, so a new recall gets a new vote callback. Each vote carries
                // a key, an optional vote and an optional note.
                val onVote = remember(client, trace) {
                    { key: String, vote: MemoryTraces.Vote?, note: String? ->
                        chatMemoryVote(client, trace, key, vote, note)
                    }
                }
                // Recall plates get the show flag, the view setting, the existing votes, the
                // memory opener and the vote callback.
                RecallPlate(
                    item,
                    trace,
                    memoryTraceShown,
                    memoryTrace.view,
                    memoryVotes,
                    openMemory,
                    onVote,
                )
            }

            is MemoryTraces.Check ->
                CheckPlate(item, trace)

            is MemoryTraces.Context -> MemoryTraceCard(
                item,
                trace,
                memoryTrace.view,
                openMemory,
            )
        }
    }

    /** A sub-agent item: a spawned chat card for the "chat" intent, a run card otherwise. */
    @Composable
    private fun SubAgentItem(item: ChatItem.SubAgent) {
        // Only the exact intent "chat" is drawn as a spawned chat. Any other intent, including
        // null, gets a run card that opens by runId when one is present.
        if (item.intent == "chat") {
            // Null when there is no child id or the child session is not in the sessions map.
            val childSession = item.childSessionId?.let { sessions.value[it] }
            SpawnedChatCard(
                item,
                childSession,
                item.childSessionId?.let {
                    // The open callback depends only on the child id being present, so it exists
                    // even when childSession is null. The account name, in contrast, needs the
                    // session itself.
                    remember(
                        onOpenSession,
                        it
                    ) { { onOpenSession(it) } }
                },
                childSession?.let { chatAccountName(accountsState.value, it) },
            )
        } else SubAgentCard(item, item.runId?.let { id -> remember(controller, id) { { controller.openRun(id) } } })
    }

    /** The reactions shown under this item's bubble. */
    private fun reactionsOf(): MessageReactions = chatReactionsOf(
        reactionsByRow = reactionsByRow,
        reactionEmoji = reactionEmoji,
        agentName = agentName,
        lastKeyOfRow = lastKeyOfRow,
        shownRows = shownRows,
        ui = ui,
        controller = controller,
        seenKeys = seenKeys,
        appearReady = appearReady,
        item = item,
    )

}
