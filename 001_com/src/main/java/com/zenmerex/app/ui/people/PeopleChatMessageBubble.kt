/*
 * Builds a single people-chat message row from inputs that are all supplied at construction, then
 * hands the results to PeopleBubble in one call. The class is itself a composable function value,
 * so a caller can construct it and invoke it like any composable lambda. invoke works through the
 * message in stages: text and time, the action list, the reply reference, readers and reactions,
 * then the signature or outage warning. Most callbacks are wrapped in remember, keyed on the
 * values they capture, so recomposition reuses the same lambda until one of those keys changes.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.Reaction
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
 * Renders one message row of the people chat as a [PeopleBubble], with its
 * actions, reply reference, readers, reactions and signature warning.
 */
internal class PeopleChatMessageBubble(
    private val msg: People.Message,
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
    private val draft: MutableState<TextFieldValue>,
    private val replyTo: MutableState<ReplyRef?>,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val orderedMedia: List<BubbleAttachment>,
    private val filmCards: List<BubbleAttachment>,
    private val list: List<Reaction>,
    private val session: SessionInfo?,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: EmojiKeyboardState,
    private val outageOf: Assistants.Assistant?,
    private val rowModifier: Modifier,
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val listState: LazyListState,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>>,
    private val field: FocusRequester,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val gone: MessageChanges.Gone,
    private val seen: Set<String>,
    private val onOpenChat: ((String) -> Unit)?,
) : @Composable () -> Unit {

    // Every value shown in the bubble is derived here on each recomposition; nothing is kept
    // between calls except the remembered callbacks.
    @Composable
    override fun invoke() {
        val mine = msg.mine
        // The item must be a PeopleFeed.Msg, because the cast throws for any other feed item type;
        // its group value later controls whether a group author header is drawn.
        val group = (this.item as PeopleFeed.Msg).group
        val text = if (this.isGroup) {
            // Only group chats run the text through Mentions.linked with the member list, so
            // mentions are resolved only where members exist; direct chats show the raw text.
            Mentions.linked(this.content.text, this.members)
        } else {
            this.content.text
        }
        // The edited marker is prefixed to the clock time, and msg.at is passed to Date, which
        // treats it as epoch milliseconds.
        val timeLabel = editedLabel(this.msg.editedShown) + TIME.format(Date(this.msg.at))
        // A tick is shown only on the user's own messages, and it compares sequence numbers: with
        // readByFriend 42, a message at seq 41 or 42 shows Read and one at seq 43 shows Sent.
        // Incoming messages get null.
        val tick = if (this.msg.mine) {
            if (this.msg.seq <= this.readByFriend) TickState.Read else TickState.Sent
        } else null
        // The copy text falls back to the caption when messageContents has no copy text for this
        // id.
        val copied = this.messageContents.copyText(this.msg.id) ?: this.msg.caption
        // No copy action is built while preparing is true.
        val copyAct = if (!this.preparing) {
            remember(this.ui, this.messageContents, this.peerName, this.msg) {
                copyAction(this.ui, this.msg, this.messageContents, this.peerName)
            }
        } else null
        val forward = remember(this.ui, this.msg) { forwardAction(this.ui, this.msg) }
        val forwardedLabel = if (this.msg.id in this.forged) this.notForwarded else null
        val reply = remember(this.ui, this.msg) { replyAction(this.ui, this.msg) }
        // Editing is offered only for editable messages whose id is not in forged, so an
        // unverified message can never be edited from this row.
        val editAct = if (this.msg.editable && this.msg.id !in this.forged) {
            remember(
                this.forged, this.ui, this.draft, this.replyTo, this.scope, this.client,
                this.sessionId, this.msg,
            ) {
                editAction(
                    this.msg, this.forged, this.ui, this.scope,
                    this.draft, this.replyTo, this.field, this.client, this.sessionId,
                )
            }
        } else null
        val baseActions = messageActions(copied, this.onReply, copyAct, forward, forwardedLabel, reply, editAct)
        // singleOrNull yields null for zero files and also for two or more, so a save action
        // appears only when there is exactly one file and preparing is false.
        val saveRef = this.contentFiles.singleOrNull().takeUnless { this.preparing }
        val saveAct = saveRef?.let { saveAction(this.savedMap, this.saving, this.ui, it, this.msg.id) }
        // The optional save action is appended after the base actions, which places it last in the
        // menu.
        val actions = baseActions + listOfNotNull(saveAct)
        val replied = shownRef(
            this.messages, this.gone, this.members, this.peerName,
            this.me, this.names, this.msg.replyTo,
        )
        val bubbleMedia = this.orderedMedia + this.filmCards
        val mineEmoji = this.list.firstOrNull { it.mine }?.emoji
        // The readers line is built only for the user's own messages in a group; direct chats rely
        // on the tick instead.
        val readers = if (this.isGroup && this.msg.mine) {
            val readIds = PeopleGroups.readerIds(
                own = this.session?.peerReadCursors,
                legacy = this.readUpTo,
                memberIds = this.memberIds,
                myId = this.me.value?.id,
                messageSeq = this.msg.seq,
            ).takeIf { it.isNotEmpty() }
            // An empty reader list has already been turned into null, so no line is drawn. total
            // counts every reader, while only the first three get names: with five readers, total
            // is 5 and three names are listed. A reader id that matches no member is shown as "?".
            readIds?.let { ids ->
                ReadersLine(
                    total = ids.size,
                    names = ids.take(3).map { id ->
                        id to (this.members.firstOrNull { it.id == id }
                            ?.let { member -> People.nameOf(member, this.names.value) } ?: "?")
                    },
                    onTap = remember(this.ui, this.msg) { readersTap(this.ui, this.msg) },
                )
            }
        } else null
        // An empty reaction list gives null, which suppresses the reactors line.
        val who = this.list.takeIf { it.isNotEmpty() }
        val whoLine = who?.let { rows ->
            ReactorsLine(
                rows, this.peerName,
                remember(this.ui, rows) { reactorsTap(this.ui, rows) },
            )
        }
        // The picker highlights the first reaction flagged as the user's own and can carry both
        // the readers and the reactors lines.
        val reactionPick = ReactionPick(
            myEmoji = mineEmoji,
            readers = readers,
            quick = this.reactionEmoji,
            reactors = whoLine,
            onPick = remember(this.msg, this.scope, this.client, this.sessionId) {
                reactionPicked(this.msg, this.scope, this.client, this.sessionId)
            },
        )
        val reactionsCard = MessageReactions(
            reactions = this.list,
            pick = reactionPick,
            name = this.peerName,
            isGroup = this.isGroup,
            onUnverifiedTap = reactionTap(seen, this.ui),
        )
        // The unverified-author warning has priority over the outage notice. The message owner
        // sees the second-person ending, and anyone else sees the author's name after the gendered
        // suffix.
        val signWarn = if (this.msg.id in forged) {
            "⚠ Не подтверждено, что это написал" + (if (this.msg.mine) {
                "и вы"
            } else {
                "(а) " + nameOf(this.members, this.peerName, this.me, this.names, this.msg)
            })
        } else if (this.outageOf != null) {
            // Outage notice: the reason is shown in the assistant chat.
            "Почему — в чате с ассистентом"
        } else null
        // outageNav is cleared for forged messages, so attestFailed and the assistant tap can
        // apply only to messages that passed the forged check.
        val outageNav = if (this.msg.id !in forged) this.outageOf else null
        // The tap to open the assistant chat exists only when both an outage assistant and an
        // onOpenChat handler are present.
        val outageTap = outageNav?.takeIf { onOpenChat != null }?.let { a ->
            remember(onOpenChat, a) { openAssistantChat(onOpenChat, a) }
        }
        PeopleBubble(
            mine = mine,
            group = group,
            text = text,
            timeLabel = timeLabel,
            tick = tick,
            actions = actions,
            modifier = this.rowModifier,
            replyRef = replied,
            onReplyTap = remember(
                this.messages, this.feed, this.bottomFollow, this.scope, this.listState, this.ui,
            ) {
                // Tapping the reply reference builds its handler from the message list, the feed
                // and the list state, so a change to any of them rebuilds the handler.
                scrollFollow(
                    this.messages, this.feed, this.bottomFollow, this.scope, this.listState, this.ui,
                )
            },
            media = bubbleMedia,
            reactions = reactionsCard,
            forward = remember(
                this.replyTo, this.scope, this.me, this.names, this.members, this.peerName,
                this.messageContents, this.msg,
            ) {
                // The forward slot receives the remembered messageBody result, which is rebuilt
                // when the message, its contents or the reply state change.
                messageBody(
                    msg = this.msg,
                    messageContents = this.messageContents,
                    members = this.members,
                    peerName = this.peerName,
                    me = this.me,
                    names = this.names,
                    scope = this.scope,
                    replyTo = this.replyTo,
                    field = this.field,
                )
            },
            warning = signWarn,
            attestFailed = this.msg.id !in forged && outageNav != null,
            onOpenAssistant = outageTap,
            forwardedFrom = this.msg.forwardedFrom,
            groupAuthor = if (this.isGroup && !mine && !group.top) {
                // The author header appears only for other people's messages in a group, and only
                // when group.top is false. The member lookup by fromId may return null when the
                // sender is not in the member list.
                groupAuthor(
                    this.msg,
                    nameOf(this.members, this.peerName, this.me, this.names, this.msg),
                    this.members.firstOrNull { m -> m.id == this.msg.fromId },
                )
            } else null,
        )
    }
}
