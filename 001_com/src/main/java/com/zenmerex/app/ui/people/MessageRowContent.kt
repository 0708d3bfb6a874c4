package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.InlineImages
import com.zenmerex.app.ui.chat.LocalInlineImages
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

import kotlinx.coroutines.CoroutineScope

/** One message row: the link handler is keyed on the message so each bubble's links open its own files. */
@Composable
internal fun MessageRowContent(m: People.Message, mentionLinks: UriHandler, contentFiles: List<PeopleFiles.Ref>, inlineImages: InlineImages, preparing: Boolean, mediaUi: PeopleChatMediaUi, picker: PeoplePicker, ui: PeopleChatUi, savedFiles: SavedFiles, wholeGallery: Boolean, client: HappierClient, messageContents: SessionMessageContents, messages: List<People.Message>, peerName: String, members: List<People.Member>, meState: State<People.Profile?>, namesState: State<Map<String, String>>, item: PeopleFeed.Item, isGroup: Boolean, content: MessageContent, readByFriend: Long, onReply: () -> Unit, notForwarded: String, forged: Set<String>, draftState: MutableState<TextFieldValue>, replyToState: MutableState<ReplyRef?>, scope: CoroutineScope, sessionId: String, orderedMedia: List<BubbleAttachment>, filmCards: List<BubbleAttachment>, reactions: List<Reaction>, session: SessionInfo?, readUpTo: Map<String, Long>, memberIds: List<String>, reactionEmoji: EmojiKeyboardState, outageOf: Assistants.Assistant, feed: List<PeopleFeed.Item>, bottomFollow: ChatBottomFollow, lazyListState: LazyListState, focusRequester: FocusRequester, savedMapState: State<Map<String, String>>, saving: SnapshotStateList<PeopleSave>, gone: MessageChanges.Gone, seen: Set<String>, onOpenChat: (String) -> Unit, rowModifier: Modifier, rowWidth: Dp) {
        // The handler is scoped to this row, so a file link's index resolves against this
        // message's contentFiles. Only mentionLinks, contentFiles and m.id key the remember. A
        // change in preparing, messages or any other argument alone keeps the handler built with
        // the earlier values.
        CompositionLocalProvider(LocalUriHandler provides remember(mentionLinks, contentFiles, m.id) { FileLinksUriHandler(mentionLinks, contentFiles, preparing, m, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, meState, namesState) }, LocalInlineImages provides inlineImages) {
            // The body takes the link handler and inline images from the composition locals
            // provided above, not from parameters. Anything composed here that reads
            // LocalUriHandler gets this row's handler.
            MessageRowBody(m, item, isGroup, content, members, readByFriend, messageContents, onReply, preparing, ui, peerName,
                notForwarded, forged, draftState, replyToState, scope, client, sessionId, contentFiles, orderedMedia, filmCards, reactions, session, readUpTo, memberIds, reactionEmoji, outageOf, rowModifier, messages, feed, bottomFollow, lazyListState, meState, namesState, focusRequester, savedMapState, saving, gone, seen, onOpenChat)
        }
    }
