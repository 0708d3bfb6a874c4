/*
 * Builds one chat bubble for a People chat message by turning a large set of message, feed,
 * session and UI inputs into the arguments of a single PeopleBubble call. Each invocation derives
 * the shown text, time and delivery tick, then the action list, reply preview, reactions and
 * readers lines, an authorship or assistant warning, and gesture callbacks. Callbacks are wrapped
 * in remember, keyed on the inputs they capture, so recompositions reuse them until one of those
 * inputs changes. The helpers it calls (copyAction, editAction, toggleReaction, followVisible and
 * others) do the actual work when the user acts.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.MessageReactions
import com.zenmerex.app.ui.chat.ReactionPick
import com.zenmerex.app.ui.chat.ReactorsLine
import com.zenmerex.app.ui.chat.ReadersLine
import com.zenmerex.app.ui.chat.TickState
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

import java.util.Date

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one bubble needs as constructor values and is itself a composable lambda, so a
 * list row can call it directly; it keeps no state of its own beyond what remember stores during
 * composition.
 */
internal class PeopleBubbleContent(
    private val message: People.Message,
    private val item: PeopleFeed.Item,
    private val isGroup: Boolean,
    private val content: MessageContent,
    private val members: List<People.Member>,
    private val readByFriend: Long,
    private val messageContents: SessionMessageContents,
    private val onReply: () -> Unit,
    private val preparing: Boolean,
    private val ui: PeopleChatUi,
    private val peerName: String,
    private val notForwarded: String,
    private val forged: Set<String>,
    private val draftState: androidx.compose.runtime.MutableState<TextFieldValue>,
    private val replyToState: androidx.compose.runtime.MutableState<ReplyRef>,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val orderedMedia: List<BubbleAttachment>,
    private val filmCards: List<BubbleAttachment>,
    private val reactions: List<com.zenmerex.app.core.model.Reaction>,
    private val session: SessionInfo?,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: EmojiKeyboardState,
    private val outageOf: Assistants.Assistant?,
    private val rowModifier: Modifier,
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val meState: androidx.compose.runtime.State<People.Profile?>,
    private val namesState: androidx.compose.runtime.State<Map<String, String>>,
    private val field: FocusRequester,
    private val savedMapState: androidx.compose.runtime.State<Map<String, String>>,
    private val saving: androidx.compose.runtime.snapshots.SnapshotStateList<PeopleSave>,
    private val gone: MessageChanges.Gone,
    private val seen: Set<String>,
    private val onOpenChat: ((String) -> Unit)?,
) : @Composable () -> Unit {

    @Composable override fun invoke() {
        val mine = message.mine
        // Assumes the feed item is a PeopleFeed.Msg; any other item type makes this cast throw, so
        // only message rows may be built with this class.
        val group = (item as PeopleFeed.Msg).group
        // Mention linking is applied only in group chats, where members supplies the names to
        // match; one-to-one chats show the raw text.
        val shownText = if (isGroup) Mentions.linked(content.text, members) else content.text
        // The edited label, if any, is prefixed to the formatted send time taken from the message
        // timestamp.
        val timeText = editedLabel(message.editedShown) + TIME.format(Date(message.at))
        val tick = if (message.mine) {
            // Read means the friend's read cursor has reached this message: with seq 12 and
            // readByFriend 15 it shows Read, with seq 16 it shows Sent; other people's messages
            // get no tick.
            if (message.seq <= readByFriend) TickState.Read else TickState.Sent
        } else {
            null
        }

        // The text to copy — the decoded content text, else the caption.
        val copyText = messageContents.copyText(message.id) ?: message.caption
        // Copy is withheld entirely while the message is still preparing, so the action list has
        // no copy entry then.
        val onCopy = if (preparing) {
            null
        } else {
            remember(ui, messageContents, peerName, message) {
                { copyAction(ui, message, messageContents, peerName) }
            }
        }
        val onPin = remember(ui, message) { { pinAction(ui, message) } }
        // A message of unconfirmed authorship can't be edited.
        val inFeed = message.id !in forged
        val onForward = remember(ui, message) { { forwardAction(ui, message) } }
        // Edit is offered only for an editable message of confirmed authorship.
        val onEdit = if (message.editable && inFeed) {
            remember(forged, ui, draftState, replyToState, scope, client, sessionId, message) {
                {
                    editAction(
                        message = message,
                        forged = forged,
                        ui = ui,
                        scope = scope,
                        draftState = draftState,
                        replyToState = replyToState,
                        field = field,
                        client = client,
                        sessionId = sessionId,
                    )
                }
            }
        } else {
            null
        }
        // A message of unconfirmed authorship gets the not-forwarded label.
        val actions = messageActions(copyText, onReply, onCopy, onPin, notForwarded.takeIf { !inFeed }, onForward = onForward, onEdit = onEdit)
        // A message with a single file also offers Save, unless it's still preparing.
        val ref = contentFiles.singleOrNull()
        // singleOrNull gives null for zero files and also for two or more, so Save appears only
        // when exactly one file is attached and the message is ready.
        val saveAction = if (!preparing && ref != null) {
            saveAction(savedMapState, saving, ui, ref, message.id)
        } else {
            null
        }
        // Save, when present, is always appended after the other actions.
        val allActions = actions + listOfNotNull(saveAction)
        // Resolves the quoted message shown above the bubble from message.replyTo, using the
        // loaded messages, the removed ones in gone, and member and profile names.
        val reply = shownRef(messages, gone, members, peerName, meState, namesState, message.replyTo)
        // Photos and film cards, shown together.
        val mediaAttachments = orderedMedia + filmCards
        // The line under the bubble: my reaction, and in a group the readers of my
        // own messages (the count and up to three named).
        val myEmoji = reactions.firstOrNull { it.mine }?.emoji
        // Readers are computed only for my own messages in a group, from the peers' read cursors
        // and readUpTo, excluding my own id as read from meState, for this message's seq.
        val readersLine = if (isGroup && message.mine) {
            val readers = PeopleGroups.readerIds(
                session?.peerReadCursors,
                readUpTo,
                memberIds,
                readProfile(meState)?.id,
                message.seq,
            )
            // No readers means no line; with five readers the count shows 5 and only the first
            // three get avatars, each labelled with the member's name or a question mark when the
            // id is not among members.
            readers.takeIf { it.isNotEmpty() }?.let { ids ->
                ReadersLine(
                    count = ids.size,
                    avatars = ids.take(3).map { id ->
                        id to (members.firstOrNull { it.id == id }
                            ?.let { m -> People.nameOf(m, readNames(namesState)) } ?: "?")
                    },
                    onOpen = remember(ui, message) { { openReaders(ui, message) } },
                )
            }
        } else {
            null
        }
        // A reactors line exists only when the message has at least one reaction; its open action
        // is remembered per reaction list.
        val reactorsLine = reactions.takeIf { it.isNotEmpty() }?.let { all ->
            ReactorsLine(
                reactions = all,
                names = peerName,
                onOpen = remember(ui, all) { { reactorsAction(ui, all) } },
            )
        }
        // Picking an emoji toggles my reaction.
        val onReact = remember(message, scope, client, sessionId) {
            { emoji: String -> toggleReaction(message, scope, client, sessionId, emoji) }
        }
        // Same test as inFeed, inverted; it drives the warning shown above the bubble.
        val forgedViews = message.id in forged
        val pick = ReactionPick(
            mine = myEmoji,
            readers = readersLine,
            keyboard = reactionEmoji,
            reactors = reactorsLine,
            onReact = onReact,
        )
        // Reactions are marked anonymous in group chats; the viewers handler receives the seen set
        // along with the UI.
        val line = MessageReactions(
            reactions = reactions,
            pick = pick,
            names = peerName,
            anonymous = isGroup,
            viewers = ReactionSeenHandler(
                seen = seen,
                ui = ui,
            ),
        )
        // Shown above the bubble: a warning on a message of unconfirmed authorship,
        // else a pointer to the assistant chat for an assistant message.
        val honesty = when {
            // The authorship warning takes precedence over the assistant note, so a message in
            // forged never shows the assistant pointer.
            forgedViews ->
                "⚠ Не подтверждено, что это написал${if (mine) "и вы" else "(а) ${nameOf(members, peerName, meState, namesState, message)}"}"
            outageOf != null -> "Почему — в чате с ассистентом"
            else -> null
        }
        // Marks an assistant message only when there is an outage assistant and authorship is not
        // in doubt.
        val assistantMsg = !forgedViews && outageOf != null
        // A shortcut to the assistant's chat, for messages of confirmed authorship only.
        val open = outageOf?.takeIf { !forgedViews && onOpenChat != null }
        val openAssistantAction: (() -> Unit)? = open?.let { assistant ->
            remember(onOpenChat, assistant) { { openAssistantChat(onOpenChat, assistant) } }
        }
        // A bubble that came from another chat shows its origin label.
        val origin = message.forwardedFrom
        // In a group, another member's message carries its author unless it's at the top of its run.
        val authorment = if (isGroup && !message.mine && !group.top) {
            groupAuthor(
                message,
                nameOf(members, peerName, meState, namesState, message),
                members.firstOrNull { it.id == message.fromId },
            )
        } else {
            null
        }
        // Called as the bubble becomes visible, to keep following the bottom of the chat.
        val following = remember(messages, feed, bottomFollow, scope, listState, ui) {
            { index: Int ->
                followVisible(messages, feed, bottomFollow, scope, listState, ui, index)
            }
        }
        // Swipe-to-reply: quote this message and focus the composer.
        val swipeReply = remember(message, messageContents, members, peerName, meState, namesState, scope, replyToState) {
            { swipe: androidx.compose.foundation.gestures.Orientation -> replyAction(message, messageContents, members, peerName, meState, namesState, scope, replyToState, field, swipe) }
        }
        // All derived values meet here; every nullable argument left null means the bubble omits
        // that element.
        PeopleBubble(
            mine = mine,
            group = group,
            text = shownText,
            time = timeText,
            tick = tick,
            actions = allActions,
            modifier = rowModifier,
            reply = reply,
            onVisible = following,
            reactions = line,
            onReply = swipeReply,
            honesty = honesty,
            assistant = assistantMsg,
            onOpenChat = openAssistantAction,
            forwardedFrom = origin,
            media = mediaAttachments,
            author = authorment,
        )
    }
}
