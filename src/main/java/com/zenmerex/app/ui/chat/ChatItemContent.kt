/*
 * Renders one chat row by branching on the ChatItem subtype and passing it to a bubble, card or
 * plate composable, along with the callbacks that composable needs. The constructor captures
 * everything from the screen, and invoke() is the composable entry point that does the work. An
 * outer Box takes part in drag selection, and an inner Box holds the indented content. Most
 * callbacks are wrapped in remember keyed on their inputs, so a lambda keeps its identity across
 * recompositions until one of those keys changes. When pickable is true, a selection overlay
 * covers the row. It reads choosing for the highlight and writes selecting through the toggle and
 * handle actions.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
 * Holds no logic beyond invoke: every input arrives as a constructor parameter. Some are plain
 * snapshots, such as maps and sets, and some are State or MutableState holders. Where a holder
 * itself is a remember key, as sessionId, sessions or workspaceOpen are, a change to its value
 * alone does not rebuild the remembered lambda. Only a different holder object does. The
 * MutableState parameters (selecting, forgetting, forwarding, highlightKey, scheduleOpen,
 * workspaceOpen and others) are shared with the screen and written through the callbacks built
 * here.
 */
internal class ChatItemContent(
    private val dragSelect: DragSelect,
    private val item: ChatItem,
    private val pickable: Boolean,
    private val choosing: Set<String>?,
    private val selecting: MutableState<Set<String>>,
    private val indent: State<Dp>,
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
    private val content: MessageContent?,
    private val mediaFiles: RemoteFiles?,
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
    private val accountSettings: State<JsonObject?>,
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
    private val activeOptionsKey: String?,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val buttonsByRow: Map<String, List<MessageButton>>,
    private val speakingNow: Speaker.State,
    private val scheduleOpen: MutableState<Boolean>,
    private val scheduledHere: State<List<ScheduledItem>>,
    private val accountsState: State<ConnectedAccounts.State>,
    private val genImages: State<List<HappierClient.FsEntry>>,
) {
    // Declared as an operator so an instance is invoked like a function. It must run in
    // composition because it calls remember and reads State values.
    @Composable
    operator fun invoke() {
    // The outer Box spans the full width and holds both the indented content and the optional
    // selection overlay. The overlay uses matchParentSize, so it covers this whole Box, indent
    // included. dragSelectRow gets the row key and whether the body counts as selectable.
    Box(
        Modifier.fillMaxWidth().dragSelectRow(dragSelect, item.key, item.chatScreenBodySelectable()),
    ) {
    // indent.value is read here, so an indent change recomposes this row. The padding applies only
    // to the message content, not to the selection overlay added later.
    Box(Modifier.padding(start = indent.value)) {
    // Each subtype maps to one composable; TurnMark maps to an empty block and draws nothing.
    when (item) {
        is ChatItem.User ->
            if (item.from != null) {
                // A User item with a non-null from is drawn as a PeerBubble; one without from
                // takes the else branch and becomes a UserBubble.
                val who = item.from
                // Null when the sender's session id is missing from the sessions map. In that case
                // there is no avatar and no open-sender action.
                val whoSession = sessions.value[who.sessionId]
                val whoName = MessageSenders.label(who, sessions.value, accountSettings.value)
                // Null whenever messageContents is null, and the same applies to the other copied
                // values below.
                val copied = messageContents?.copyText(item.key)
                // Аватар показывается только у ассистентов.
                val avatar = whoSession
                    ?.takeIf { Assistants.isAssistant(it) }
                    ?.let { Assistants.avatarOf(accountSettings.value, it) }
                // The open-sender action exists only when the sender's session is known. It is
                // rebuilt when onOpenSession or the sender changes.
                val onOpenSender = if (whoSession != null) {
                    remember(onOpenSession, who) { who.senderOpenAction(onOpenSession) }
                } else {
                    null
                }
                // Reactions are derived per row from the shared reaction maps, the emoji keyboard
                // state and the seen/appear tracking, all passed straight through.
                val reactions =
                    item.chatScreenBodyReactionsOf(
                        reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady,
                    )
                // Peer messages check only forgetsHere, while own messages also require state ==
                // null further down.
                val onForget = if (forgetsHere) {
                    remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                        item.forgetAction(items, forgetAuthor, sessionId, client, session, forgetting)
                    }
                } else {
                    null
                }
                // Forgetting by sequence needs a seq, so rows without one get no such action.
                val onForgetSeq = if (forgetsHere && item.seq != null) {
                    remember(forgetting, items, session, forgetAuthor, item) {
                        item.forgetSeqAction(items, forgetAuthor, session, forgetting)
                    }
                } else {
                    null
                }
                // Forward is always offered for peer messages, with no state check, unlike own
                // messages.
                val onForward = remember(forwarding, messageContents, controller, sourceTitle, item) {
                    item.forwardAction(messageContents, sourceTitle, controller, forwarding)
                }
                // The same open-file action is built in the User, own-message and AgentText
                // branches, each keyed on messageContents, client and mediaFiles.
                val onOpenFile = remember(messageContents, client, mediaFiles) {
                    ChatMessageDetailActions.askDetailAction(
                        messageContents = messageContents,
                        client = client,
                        mediaFiles = mediaFiles,
                    )
                }
                // The arguments are positional, so their order must match the PeerBubble parameter
                // list exactly.
                PeerBubble(
                    item,
                    whoName,
                    avatar,
                    onOpenSender,
                    onReply,
                    onAsk,
                    reactions,
                    onForward,
                    onSelect,
                    group,
                    content,
                    onOpenFile,
                    copied,
                    onForget,
                    onForgetSeq,
                )
            } else {
                // Own-message branch. Here item.state decides which actions exist: null gets
                // forward, edit and forget; failed, waiting and paused get cancel and dismiss;
                // uploading gets upload-cancel.
                val copied = messageContents?.copyText(item.key)
                val reactions =
                    item.chatScreenBodyReactionsOf(
                        reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady,
                    )
                // Forwarding is offered only for own messages with no local state.
                val onForward = if (item.state == null) {
                    remember(forwarding, messageContents, controller, sourceTitle, item) {
                        item.forwardAction(messageContents, sourceTitle, controller, forwarding)
                    }
                } else {
                    null
                }
                // Неотправленные (failed/waiting/paused) можно отменить или убрать.
                val onCancel = item.localId?.takeIf { item.state in setOf("failed", "waiting", "paused") }
                    ?.let { local ->
                        remember(controller, local) { { controller.cancelLocal(local) } }
                    }
                // Uses the same condition as onCancel, so a failed, waiting or paused local
                // message always has both cancel and dismiss, and neither exists without a
                // localId.
                val onDismiss = item.localId?.takeIf { item.state in setOf("failed", "waiting", "paused") }
                    ?.let { local ->
                        remember(controller, local) { { controller.dismissLocal(local) } }
                    }
                // The "uploading" state is outside the cancel/dismiss set, so a row gets either
                // the pair above or this upload cancel, never both.
                val onUploadCancel = item.localId?.takeIf { item.state == "uploading" }
                    ?.let { local ->
                        remember(controller, local) { { controller.cancelLocalUpload(local) } }
                    }
                // Editing is offered only when the message has no local state.
                val onEdit = if (item.state == null) {
                    remember(controller, item) { { controller.editMessage(item) } }
                } else {
                    null
                }
                // In assistant chats there is no branch action. Elsewhere it needs a seq and
                // passes prefs and the item to forgetSeq, whereas the agent-text branch passes
                // null for both.
                val onBranch = if (assistantChat) {
                    null
                } else {
                    item.seq?.let { sq ->
                        remember(controller, sq, prefs, item, onOpenSession) {
                            { controller.forgetSeq(onOpenSession, sq, prefs, item) }
                        }
                    }
                }
                // Offered only when the session's agent is codex and the message has a seq. The
                // lambda is remembered with sq as its only key.
                val onCodexRewind = if (session?.agent == AgentKind.codex) {
                    item.seq?.let { sq -> remember(sq) { { ui.openRewind(sq) } } }
                } else {
                    null
                }
                // Requires both forgetsHere and no local state.
                val onForget = if (forgetsHere && item.state == null) {
                    remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                        item.forgetAction(
                            items,
                            forgetAuthor,
                            sessionId,
                            client,
                            session,
                            forgetting,
                        )
                    }
                } else {
                    null
                }
                // Also requires a seq, on top of the onForget conditions.
                val onForgetSeq = if (forgetsHere && item.state == null && item.seq != null) {
                    remember(forgetting, items, session, forgetAuthor, item) {
                        item.forgetSeqAction(items, forgetAuthor, session, forgetting)
                    }
                } else {
                    null
                }
                // Built for every own message, whatever its state; what it opens is decided by
                // controller.openAttachment.
                val onOpenLocal = remember(controller, item) { { controller.openAttachment(item) } }
                // The jump action is created as an extension on scope and wired to the reversed
                // latest list, list state, scroll flags and highlight key. It is rebuilt only when
                // one of those holders or the controller changes.
                val onJump = remember(
                    latestReversed, scope, bottomFollow, userScrolled, latestHead, listState, highlightKey, controller,
                ) {
                    scope.jumpToMessageAction(
                        latestReversed, controller, bottomFollow, listState, userScrolled, latestHead, highlightKey,
                    )
                }
                // The resulting lambda takes a string key and hands it to openUserMessageSession
                // on scope, together with client, both openers and snackbar.
                val onOpenLink = remember(client, scope, openChatById, onOpenSession) {
                    { key: String -> scope.openUserMessageSession(key, client, openChatById, onOpenSession, snackbar) }
                }
                val onOpenFile = remember(messageContents, client, mediaFiles) {
                    ChatMessageDetailActions.askDetailAction(
                        messageContents = messageContents,
                        client = client,
                        mediaFiles = mediaFiles,
                    )
                }
                // Takes 21 positional arguments, so their order must match the UserBubble
                // signature.
                UserBubble(
                    item,
                    onCancel,
                    onDismiss,
                    onOpenLocal,
                    onEdit,
                    onBranch,
                    onCodexRewind,
                    onReply,
                    onJump,
                    reactions,
                    onForward,
                    onOpenLink,
                    onSelect,
                    onAsk,
                    group,
                    content,
                    onOpenFile,
                    copied,
                    onUploadCancel,
                    onForget,
                    onForgetSeq,
                )

            }

        is ChatItem.Plan -> PlanCard(item)

        is ChatItem.ToolGroup -> ToolGroupCard(item)

        is ChatItem.NoteGroup ->
            NoteGroupView(
                item,
                remember(sessionId, sessions, accountSettings) {
                    { note: ChatItem.Note -> note.chatScreenBodyNoteShown(sessionId, sessions, accountSettings) }
                },
                remember(session, machines, onOpenSession) {
                    { note: ChatItem.Note -> note.chatScreenBodyNoteAction(session, machines, ui, onOpenSession) }
                },
            )

        is ChatItem.TurnSummary -> {
            // Stacks any generated images above the turn-summary chip, left-aligned.
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                // Картинки, созданные за время хода, с минутным запасом после его конца.
                val from = item.startAt
                // Both bounds are needed; if either is null the image strip is skipped entirely.
                val to = item.endAt
                // Example: startAt 1_000_000 and endAt 1_120_000 give a window of 1_000_000 to
                // 1_180_000 for genTargets, which also uses the session and sessionId.
                if (from != null && to != null) {
                    GeneratedImages(
                        genTargets(genImages.value, session, sessionId, from, to + 60_000),
                    )
                }
                // Tapping the chip only sets workspaceOpen to true; the lambda is kept as long as
                // that MutableState holder is the same.
                TurnSummaryChip(
                    item,
                    remember(workspaceOpen) { { workspaceOpen.value = true } },
                )
            }
        }

        is ChatItem.TurnMark -> {
        }
        is ChatItem.AgentText ->
            if (item.rejection != null) {
                // A non-null rejection replaces the normal markdown answer, so none of the actions
                // below are built for that row.
                RejectedAnswerView(item, item.rejection)
            } else {
                // Agent text: optional header, the markdown body, then an optional row of message
                // buttons.
                Column(
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Подпись адресата — только у первой реплики группы.
                    val attribution =
                        item.to
                            ?.takeIf { !group.top }
                            ?.let { to ->
                                @Composable { SenderFrom(to, sessions.value, accountSettings.value, onOpenSession) }
                            }
                    // Only the row whose key equals activeOptionsKey is marked active; a null
                    // activeOptionsKey marks none.
                    val active = item.key == activeOptionsKey
                    val reactions =
                        item.chatScreenBodyReactionsOf(
                            reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady,
                        )
                    // Speech needs a speaker state on the controller, a finished (non-streaming)
                    // message and non-blank text; otherwise the action is null.
                    val onSpeak =
                        if (controller.speakerState != null && !item.streaming && item.text.isNotBlank()) {
                            remember(displayChat, messageContents, client, host, controller, item) {
                                {
                                    speak(item, displayChat, host, controller, messageContents, client)
                                }
                            }
                        } else {
                            null
                        }
                    // Branching is skipped in assistant chats and while the text is streaming, and
                    // it needs a seq. prefs and item are passed as null here.
                    val onBranch =
                        if (!assistantChat && !item.streaming) {
                            item.seq?.let {
                                remember(controller, onOpenSession, it) { { controller.forgetSeq(onOpenSession, it, null, null) } }
                            }
                        } else {
                            null
                        }
                    // Unlike onForgetSeq, this does not check streaming, so a message with a seq
                    // can be forgotten while it is still streaming.
                    val onForget =
                        if (forgetsHere && item.seq != null) {
                            remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                                item.forgetAction(
                                    items,
                                    forgetAuthor,
                                    sessionId,
                                    client,
                                    session,
                                    forgetting,
                                )
                            }
                        } else {
                            null
                        }
                    val onForgetSeq =
                        if (forgetsHere && item.seq != null && !item.streaming) {
                            remember(forgetting, items, session, forgetAuthor, item) {
                                item.forgetSeqAction(items, forgetAuthor, session, forgetting)
                            }
                        } else {
                            null
                        }
                    // Copy and link handlers take the text or link as a parameter and stay the
                    // same until the controller changes.
                    val onCopy = remember(controller) { { text: String -> controller.copyText(text) } }
                    val onLink = remember(controller) { { link: String -> controller.openLink(link) } }
                    // Forward is always offered for agent text, whether or not it is streaming.
                    val onForward =
                        remember(forwarding, messageContents, controller, sourceTitle, item) {
                            item.forwardAction(messageContents, sourceTitle, controller, forwarding)
                        }
                    val onOpenFile =
                        remember(messageContents, client, mediaFiles) {
                            ChatMessageDetailActions.askDetailAction(
                                messageContents = messageContents,
                                client = client,
                                mediaFiles = mediaFiles,
                            )
                        }
                    // header, onForget and onForgetSeq are passed by name and the rest by
                    // position, so the positional order must match AgentMarkdown.
                    AgentMarkdown(
                        item,
                        active,
                        onCopy,
                        onLink,
                        onReply,
                        reactions,
                        onForward,
                        onSelect,
                        onSpeak,
                        onBranch,
                        onAsk,
                        group,
                        content,
                        onOpenFile,
                        header = attribution,
                        onForget = onForget,
                        onForgetSeq = onForgetSeq,
                    )
                    // Buttons appear only when chatScreenBodyButtonsOf returns a list for this
                    // row, based on lastKeyOfRow and buttonsByRow. The current time is read during
                    // composition, so anything it drives refreshes only on recomposition.
                    item.chatScreenBodyButtonsOf(lastKeyOfRow, buttonsByRow)?.let { buttons ->
                        MessageButtonsRow(
                            buttons,
                            scheduledHere.value,
                            System.currentTimeMillis(),
                            // Подсветка только у реплики, которая сейчас озвучивается.
                            (speakingNow as? Speaker.State.Busy)?.key == item.key,
                            remember(controller) { controller::pressButton },
                            remember(scheduleOpen) { { scheduleOpen.value = true } },
                            if (controller.speakerState != null && !item.streaming && item.text.isNotBlank()) {
                                // This repeats the onSpeak condition and lambda. Being a separate
                                // remember call, it holds its own lambda instance, distinct from
                                // onSpeak.
                                remember(displayChat, messageContents, client, host, controller, item) {
                                    {
                                        speak(item, displayChat, host, controller, messageContents, client)
                                    }
                                }
                            } else {
                                null
                            },
                            remember(controller) { { controller.stopSpeaking() } },
                        )
                    }
                }
            }

        is ChatItem.Reasoning -> ReasoningView(item)

        is ChatItem.Tool -> ToolCard(item)

        is ChatItem.MemoryTrace ->
            when (val trace = item.trace) {
                is MemoryTraces.Recall ->
                    RecallPlate(
                        item,
                        trace,
                        memoryTraceShown,
                        memoryTrace.view,
                        memoryVotes,
                        openMemory,
                        remember(client, trace) { recallVoteAction(client, trace) },
                    )

                is MemoryTraces.Check ->
                    CheckPlate(
                        item,
                        trace,
                    )

                is MemoryTraces.Context -> MemoryTraceCard(item, trace, memoryTrace.view, openMemory)
            }

        is ChatItem.Receipt -> ReceiptCard(item, openMemory)

        is ChatItem.GameCard ->
            GameCardItem(client, item.gameId, item.invite)

        is ChatItem.PhoneAction ->
            PhoneActionItem(
                item.request,
                sessionId.value,
                assistantChat && session?.let { People.isChat(it) } != true,
                phoneResults,
            )

        is ChatItem.Note ->
            NoteView(
                item.chatScreenBodyNoteShown(sessionId, sessions, accountSettings),
                item.chatScreenBodyNoteAction(session, machines, ui, onOpenSession),
            )

        is ChatItem.SubAgent -> {
            // The intent "chat" marks a spawned chat. childSession is null when there is no child
            // id or the id is not in the sessions map.
            if (item.intent == "chat") {
                val childSession = item.childSessionId?.let { sessions.value[it] }
                // The open action depends only on childSessionId, so it exists even when the child
                // session is unknown; the account name needs the session itself.
                SpawnedChatCard(
                    item,
                    childSession,
                    item.childSessionId?.let { childId -> remember(onOpenSession, childId) { { onOpenSession(childId) } } },
                    childSession?.let { chatAccountName(accountsState.value, it) },
                )
            } else {
                // Every other intent gets a run card, which is openable only when a runId is
                // present.
                SubAgentCard(
                    item,
                    item.runId?.let { runId -> remember(controller, runId) { { controller.openRunCard(runId) } } },
                )
            }
        }
    }
    }
        // Drawn after the content inside the outer Box, so the overlay sits on top of the row.
        if (pickable) {
            // Слой выбора поверх строки: подсветка, нажатие и ручка перетаскивания.
            val picked = (choosing ?: emptySet()).contains(item.key)
            // matchParentSize sizes the overlay to the outer Box without changing that Box's
            // measured size.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        if (picked) {
                            // Picked rows get the primary color at 8% alpha as a light tint;
                            // unpicked rows stay transparent.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                        } else {
                            Color.Transparent
                        },
                    ).clickable(
                        onClickLabel = if (picked) "Снять выбор" else "Выбрать",
                        onClick = remember(selecting, item) { item.toggleSelectAction(selecting) },
                    ),
            ) {
                // A 48dp-wide, full-height strip at the start edge acts as the drag handle. It
                // uses handleSelectAction, which is separate from the toggle on the overlay, and
                // is keyed on selecting and the item.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .width(48.dp)
                        .fillMaxHeight()
                        .dragSelectHandle(dragSelect, item.key, remember(selecting, item) { item.handleSelectAction(selecting) }),
                ) {
                    // The mark is inset 12dp from the start inside the handle strip and reflects
                    // the same picked value as the tint.
                    SelectionMark(
                        picked,
                        Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp),
                    )
                }
            }
        }
    }
    }
}
