/*
 * Draws one chat message row: SwipeToReply wraps a Box that takes its presses from dragSelect, and
 * the Box holds BubbleBody, which gets most of the parameters unchanged. A non-null choosing set
 * means messages are being selected. In that state the swipe reply, the hover reply and onDone are
 * all turned off, and BubbleBody gets canSelect = true. The caller must pass an item that is a
 * PeopleFeed.Msg. BubbleBody's callbacks write back into shared state: draft, replyTo, and the
 * unsent-drop state held by ui.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.DragSelect
import com.zenmerex.app.ui.chat.SwipeToReply
import com.zenmerex.app.ui.chat.hoverReply
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

import kotlinx.coroutines.CoroutineScope

/**
 * A message row that replies on swipe or on hover. While messages are being
 * chosen, the row neither swipes nor shows the hover reply.
 */
@Composable
private fun SwipeReplyRow(
    choosing: Set<String>?,
    onReply: () -> Unit,
    item: PeopleFeed.Item,
    hl: State<Color>,
    dragSelect: DragSelect,
    m: People.Message,
    forged: Set<String>,
    ui: PeopleChatUi,
    indent: State<androidx.compose.ui.unit.Dp>,
    reactions: Map<String, List<com.zenmerex.app.core.model.Reaction>>,
    contentFiles: List<PeopleFiles.Ref>?,
    content: com.zenmerex.app.core.contracts.MessageContent?,
    preparing: Boolean,
    mediaUi: PeopleChatMediaUi,
    savedFiles: SavedFiles,
    picker: PeoplePicker,
    wholeGallery: Boolean,
    client: HappierClient,
    messageContents: SessionMessageContents,
    messages: List<People.Message>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    members: List<People.Member>,
    peerName: String?,
    savedMap: State<Map<String, String>>,
    saving: androidx.compose.runtime.snapshots.SnapshotStateList<PeopleSave>,
    sessionId: String,
    isGroup: Boolean,
    ownBots: Map<String, com.zenmerex.app.core.assistants.Assistants.Assistant>,
    mentionLinks: MentionLinks,
    readByFriend: Long,
    notForwarded: String,
    draft: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    replyTo: MutableState<com.zenmerex.app.core.model.ReplyRef?>,
    scope: CoroutineScope,
    session: SessionInfo,
    readUpTo: Map<String, Long>,
    memberIds: List<String>,
    reactionEmoji: EmojiKeyboardState,
    feed: List<PeopleFeed.Item>,
    bottomFollow: ChatBottomFollow,
    list: androidx.compose.foundation.lazy.LazyListState,
    field: FocusRequester,
    gone: MessageChanges.Gone,
    seen: Set<String>,
    onOpenChat: (String) -> Unit,
) {
    // The cast throws ClassCastException for any other kind of feed item, and the later reads of
    // item.group, item.call and item.mentions rely on it. The first message of a group gets 2.dp
    // of top padding and any other message gets 8.dp. Because padding comes before background,
    // that gap is never tinted by the highlight colour hl.value. hoverReply is added only when
    // choosing is null, so reply gestures stay off while a selection is in progress.
    SwipeToReply(
        onReply = if (choosing == null) onReply else null,
        modifier = Modifier.fillMaxWidth()
            .padding(top = if ((item as PeopleFeed.Msg).group.top) 2.dp else 8.dp)
            .background(hl.value)
            .then(if (choosing == null) Modifier.hoverReply(onReply) else Modifier),
    ) {
        // Drag-select handles presses on the message body.
        Box(dragSelect.bodyModifier(m.id)) {
            // prepared is true as soon as content is non-null, and typing is always false for this
            // row. forwardDenied is true when dragSelect has put this message id in its denied
            // set. onDraft sets the draft text and then calls seen.focusDraft with it. onReply
            // stores the reply target and then requests focus on field through scope.
            // onDismissUnsent clears the dropping state with null before ui.dismissUnsent removes
            // the message, so no pending drop is left pointing at it.
            BubbleBody(
                m = m, isMine = m.isMine(), content = content, group = item.group,
                forwarded = m.id in forged, canSelect = choosing != null, ui = ui,
                indent = indent, reactions = reactions, contentFiles = contentFiles,
                prepared = content != null, preparing = preparing, mediaUi = mediaUi,
                saved = savedFiles, picker = picker, wholeGallery = wholeGallery,
                client = client, messageContents = messageContents, messages = messages,
                callWindows = item.call.windows, me = me,
                personNames = names, members = members, peerName = peerName,
                savedNames = savedMap, pendingSaves = saving, sessionId = sessionId,
                isGroup = isGroup,
                ownBots = ownBots, mentions = item.mentions,
                mentionLinks = mentionLinks, readByFriend = readByFriend,
                forwardDenied = m.id in dragSelect.denied,
                notForwarded = notForwarded,
                onDraft = { draft.value = it; seen.focusDraft(it, field) },
                onReply = { replyTo.value = it; seen.requestFocus(field, scope) },
                onDone = if (choosing == null) onReply else null,
                session = session,
                readUpTo = readUpTo,
                memberIds = memberIds,
                reactionEmoji = reactionEmoji,
                feed = feed,
                scrollIntoFeed = { messageId, label -> bottomFollow.scrollToMessage(list, messageId, label) },
                typing = false,
                field = field, scope = scope,
                onDropUnsent = { o -> ui.setDroppingUnsent(o) },
                onDismissUnsent = { mid -> ui.setDroppingUnsent(null); ui.dismissUnsent(mid) },
            )
        }
    }
}
