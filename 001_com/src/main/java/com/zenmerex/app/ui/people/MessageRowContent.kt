/*
 * Lays out a single message row in the people chat. It sorts the message's file refs into
 * attachment bubbles (photo albums, voice, round video, video, gif, audio and plain file), then
 * passes them with the rest of the message state to the body composables. Every bubble's callbacks
 * lead back to shared helpers: openFiles for the viewer, saveAction and forwardAction for menus,
 * and save for downloads. Each of these is switched off while the message is still being prepared.
 * The public entry installs a per-message FileLinksUriHandler and the inline images as composition
 * locals around MessageRowBody. The private overload also handles indent, the author row, table
 * invites and selection overlays.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.GroupNotices
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.chat.BubbleAudio
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleRound
import com.zenmerex.app.ui.chat.BubbleVideo
import com.zenmerex.app.ui.chat.BubbleVoice
import com.zenmerex.app.ui.chat.DragSelect
import com.zenmerex.app.ui.chat.dragSelectHandle
import com.zenmerex.app.ui.chat.dragSelectRow
import com.zenmerex.app.ui.chat.SelectionMark
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.games.GameCardItem
import com.zenmerex.app.ui.movies.rememberFilmCards

/** One message row: the link handler is keyed on the message so each bubble's links open its own files. */
@Composable
internal fun MessageRowContent(m: People.Message, mentionLinks: UriHandler, contentFiles: List<PeopleFiles.Ref>, inlineImages: InlineImages, preparing: Boolean, mediaUi: PeopleChatMediaUi, picker: PeoplePicker, ui: PeopleChatUi, savedFiles: SavedFiles, wholeGallery: Boolean, client: HappierClient, messageContents: SessionMessageContents, messages: List<People.Message>, peerName: String, members: List<People.Member>, meState: State<People.Profile?>, namesState: State<Map<String, String>>, item: PeopleFeed.Item, isGroup: Boolean, content: MessageContent, readByFriend: Long, onReply: () -> Unit, notForwarded: String, forged: Set<String>, draftState: MutableState<TextFieldValue>, replyToState: MutableState<ReplyRef?>, scope: CoroutineScope, sessionId: String, orderedMedia: List<BubbleAttachment>, filmCards: List<BubbleAttachment>, reactions: List<Reaction>, session: SessionInfo?, readUpTo: Map<String, Long>, memberIds: List<String>, reactionEmoji: EmojiKeyboardState, outageOf: Assistants.Assistant, feed: List<PeopleFeed.Item>, bottomFollow: ChatBottomFollow, lazyListState: LazyListState, focusRequester: FocusRequester, savedMapState: State<Map<String, String>>, saving: SnapshotStateList<PeopleSave>, gone: MessageChanges.Gone, seen: Set<String>, onOpenChat: (String) -> Unit, rowModifier: Modifier, rowWidth: Dp) {
        // The remember keys are the mention handler, the file list and m.id, so a recycled row
        // builds a handler for its own message's files. The other constructor values are taken
        // from the composition that last built the handler.
        CompositionLocalProvider(LocalUriHandler provides remember(mentionLinks, contentFiles, m.id) { FileLinksUriHandler(mentionLinks, contentFiles, preparing, m, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, meState, namesState) }, LocalInlineImages provides inlineImages) {
            // Composables in this block that read LocalUriHandler get the file-link handler, and
            // the inline images are exposed the same way through LocalInlineImages.
            MessageRowBody(m, item, isGroup, content, members, readByFriend, messageContents, onReply, preparing, ui, peerName,
                notForwarded, forged, draftState, replyToState, scope, client, sessionId, contentFiles, orderedMedia, filmCards, reactions, session, readUpTo, memberIds, reactionEmoji, outageOf, rowModifier, messages, feed, bottomFollow, lazyListState, meState, namesState, focusRequester, savedMapState, saving, gone, seen, onOpenChat)
        }
    }

/** Строка сообщения в ленте: тело с автором, вложения, приглашение за стол и режим выбора. */
@Composable
private fun MessageRowContent(
    dragSelect: DragSelect,
    m: People.Message,
    choosing: Set<String>?,
    forged: Set<String>,
    ui: PeopleChatUi,
    indent: State<Dp>,
    reactions: Map<String, List<Reaction>>,
    contentFiles: List<PeopleFiles.Ref>,
    content: MessageContent,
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
    peerName: String,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    sessionId: String,
    isGroup: Boolean,
    ownBots: Map<String, Assistants.Assistant>,
    item: PeopleFeed.Item,
    mentionLinks: MentionLinks,
    readByFriend: Long,
    onReply: () -> Unit,
    notForwarded: String,
    draft: MutableState<TextFieldValue>,
    replyTo: MutableState<ReplyRef?>,
    scope: CoroutineScope,
    session: SessionInfo,
    readUpTo: Map<String, Long>,
    memberIds: List<String>,
    reactionEmoji: EmojiKeyboardState,
    feed: List<PeopleFeed.Item>,
    bottomFollow: ChatBottomFollow,
    list: LazyListState,
    field: FocusRequester,
    gone: MessageChanges.Gone?,
    seen: Set<String>,
    onOpenChat: (String) -> Unit,
) {
    // The outer box spans the row and registers it with dragSelect under m.id. The selection
    // overlays further down fill this box with matchParentSize.
    Box(
        Modifier
            .fillMaxWidth()
            .dragSelectRow(dragSelect, m.id, true),
    ) {
        // The content is shifted by indent, which is read from State here, so a change of indent
        // recomposes only this box.
        Box(Modifier.padding(start = indent.value)) {
            // A message with no reactions gets an empty list rather than null.
            val messageReactions = reactions[m.id].orEmpty()
            // allFiles keeps message order. photos, just below, is the gallery the viewer pages
            // through: images, gifs and non-round videos. Round videos, voice notes, audio and
            // plain files are never in it.
            val allFiles = contentFiles
            // Медиа для галереи: фото, гифки и видео, кроме кружков.
            val photos = allFiles.filter { r -> r.isImage || r.isGif || (r.isVideo && !r.isRound) }
            // Each picture id that the markdown places inline is resolved against allFiles, and
            // ids with no matching file are dropped. The resulting set of blobs keeps those files
            // out of the block attachments.
            val inText = MarkdownImages.inPlace(content.text).mapNotNull { pid -> PeopleFiles.pictureFor(pid, allFiles)?.blob }.toSet()
            val mine = m.mine
            // Resolver for inline markdown images. An id matching a file yields a one-photo
            // BubblePhotos whose tap opens the gallery over photos; an unknown id yields null.
            val inlineImages = InlineImages(mine) { pid: String ->
                PeopleFiles.pictureFor(pid, allFiles)?.let { r ->
                    photosOf(preparing, photos, m, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, sessionId, savedMap, saving, forged, listOf(r))
                }
            }
            // Файл, чья превью-картинка раскрыта в тексте маркером, не повторяется блоком ниже.
            val blockFiles = allFiles.filter { r -> r.blob !in inText }
            // The walk uses a manual index because an image run consumes several entries at once.
            // Every branch must advance i, or the loop never ends.
            val attachments = buildList {
                var i = 0
                while (i < blockFiles.size) {
                    val r = blockFiles[i]
                    // Branch order decides the bubble type. Tests run image, voice, round, video,
                    // gif, audio, then the generic file, so a ref that is both round and video
                    // becomes a Round bubble.
                    when {
                        r.isImage -> {
                            // Серия фото подряд — один альбом.
                            val run = blockFiles.drop(i).takeWhile { it.isImage }
                            // Consecutive images from i onward form one album. For example,
                            // blockFiles [img, img, voice, img] gives an album of two, then a
                            // voice bubble, then an album of one.
                            add(
                                BubbleAttachment.Photos(
                                    photosOf(preparing, photos, m, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, sessionId, savedMap, saving, forged, run),
                                ),
                            )
                            // This skips the whole run so its images are not added twice. The run
                            // holds at least r itself, so i always advances.
                            i += run.size
                        }
                        r.isVoice -> {
                            // voiceOf requires playItemOf to produce an item for this ref.
                            add(
                                BubbleAttachment.Voice(
                                    voiceOf(m, preparing, peerName, isGroup, sessionId, messageContents, client, members, me, names, messages, savedMap, saving, ui, forged, r),
                                ),
                            )
                            i++
                        }
                        r.isRound -> {
                            // Round videos are excluded from photos, so their bubble is built from
                            // orderedMediaOf instead of the gallery.
                            add(
                                BubbleAttachment.Round(
                                    BubbleRound(orderedMediaOf(r, preparing, m, messages, messageContents, client, sessionId, peerName, me, names, members, isGroup, savedMap, saving, ui, forged)),
                                ),
                            )
                            i++
                        }
                        r.isVideo -> {
                            // Non-round videos share the photo gallery; videoOf opens the viewer
                            // at v's position in photos.
                            add(
                                BubbleAttachment.Video(
                                    videoOf(preparing, m, photos, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, savedMap, saving, forged, r),
                                ),
                            )
                            i++
                        }
                        r.isGif -> {
                            // A gif becomes a one-item album on its own, because the run above
                            // only takes refs with isImage.
                            add(
                                BubbleAttachment.Photos(
                                    photosOf(preparing, photos, m, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, sessionId, savedMap, saving, forged, listOf(r)),
                                ),
                            )
                            i++
                        }
                        // Audio is matched by name and mime, and only when playItemOf can build a
                        // play item; otherwise the ref falls through to the file bubble. The body
                        // calls playItemOf again, so the !! relies on both calls giving the same
                        // non-null result.
                        AudioTags.isAudio(r.name, r.mime) && playItemOf(peerName, isGroup, sessionId, messageContents, client, members, me, names, r, m) != null -> {
                            add(
                                BubbleAttachment.Audio(
                                    audioOf(preparing, messages, messageContents, client, sessionId, peerName, isGroup, members, me, names, m, savedMap, saving, ui, forged, r, playItemOf(peerName, isGroup, sessionId, messageContents, client, members, me, names, r, m)!!),
                                ),
                            )
                            i++
                        }
                        else -> {
                            // Anything not recognised above becomes a plain file bubble.
                            add(
                                BubbleAttachment.File(
                                    fileOf(savedFiles, preparing, mediaUi, saving, m, picker, ui, savedMap, wholeGallery, client, messageContents, messages, peerName, members, me, names, forged, r),
                                ),
                            )
                            i++
                        }
                    }
                }
            }
            // Film cards come from the message text, not from the attachments.
            val filmCards = rememberFilmCards(content.text)
            // The lookup runs only in a group and only when GroupNotices.isOutageLine accepts the
            // message against the ids in ownBots. It still gives null when m.fromId is not one of
            // those ids.
            val outageOf = if (isGroup && GroupNotices.isOutageLine(m, ownBots.keys)) {
                ownBots[m.fromId]
            } else {
                null
            }
            Column(verticalArrangement = Arrangement.Top) {
                // An author label appears only on other people's messages in a group. It is the
                // pair of fromId (or the message id when fromId is null) and the name from nameOf.
                // The second argument is true unless the feed group marks this message as its
                // bottom one. item must be a PeopleFeed.Msg, or the cast throws.
                AuthorRow(if (!isGroup || m.mine) null else (m.fromId ?: m.id) to nameOf(members, peerName, me, names, m), !(item as PeopleFeed.Msg).group.bottom) {
                    messageBody(
                        m, messageReactions, allFiles, inlineImages, preparing, mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, item, isGroup, content, mentionLinks, readByFriend, onReply, notForwarded, forged,
                        draft, replyTo, scope, sessionId, attachments, filmCards, memberIds, session, readUpTo, reactionEmoji, outageOf,
                        feed, bottomFollow, list, field, saving, savedMap, gone, seen, onOpenChat,
                    )
                }
                // A game table card is shown under the body only in one-to-one chats, and only
                // when m.id is not in forged.
                m.tableInvite
                    ?.takeIf { m.id !in forged && !isGroup }
                    ?.let { GameCardItem(client, it.table, it) }
            }
        }
        // Selection mode is on whenever choosing is non-null, and it holds the ids already chosen.
        choosing?.let { chosen ->
            val picked = m.id in chosen
            // The overlay tints a chosen row with primary at 8% alpha and passes the current
            // picked state to toggleChoice on click. Its click label switches between unselecting
            // and selecting.
            Box(
                Modifier
                    .matchParentSize()
                    .background(if (picked) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else Color.Transparent)
                    .clickable(onClickLabel = if (picked) "Снять выбор" else "Выбрать") { toggleChoice(forged, m, ui, notForwarded, picked, chosen) },
            )
            // Полоса слева для выбора перетаскиванием.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(48.dp)
                    .fillMaxHeight()
                    .dragSelectHandle(dragSelect, m.id, { dragHandleAction(forged, m, ui, notForwarded) }),
            ) {
                // The mark sits inside the 48 dp handle strip, 12 dp from its start edge.
                SelectionMark(picked, Modifier.align(Alignment.CenterStart).padding(start = 12.dp))
            }
        }
    }
}

/**
 * Builds an album bubble for ps. The count, plus the first ref's width and height, describe the
 * layout. Tapping item i opens the viewer over all of photos, and item i's menu is save and
 * forward unless the message is preparing. ps must be non-empty, because ps[0] is read.
 */
private fun photosOf(
    preparing: Boolean,
    photos: List<PeopleFiles.Ref>,
    m: People.Message,
    mediaUi: PeopleChatMediaUi,
    picker: PeoplePicker,
    ui: PeopleChatUi,
    savedFiles: SavedFiles,
    wholeGallery: Boolean,
    client: HappierClient,
    messageContents: SessionMessageContents,
    messages: List<People.Message>,
    peerName: String,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    sessionId: String,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    forged: Set<String>,
    ps: List<PeopleFiles.Ref>,
): BubblePhotos = BubblePhotos(
    ps.size,
    ps[0].width,
    ps[0].height,
    { i: Int ->
        if (!preparing) {
            // Example: photos [a, b, c] and album ps [b, c]. Tapping i = 1 opens at
            // photos.indexOf(c) = 2, so swiping moves through the whole message gallery, not just
            // this album.
            openFiles(mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, photos, photos.indexOf(ps[i]), m.id)
        }
    },
    { i: Int ->
        if (preparing) {
            emptyList()
        } else {
            listOfNotNull(
                saveAction(savedMap, saving, ui, ps[i], m.id),
                forwardAction(forged, messageContents, client, peerName, ui, ps[i], m),
            )
        }
    },
) { i, mod ->
    PeoplePhoto(client, sessionId, ps[i], mod, mediaTarget(messageContents, client, peerName, ps[i], m.id), true, preparing)
}

/**
 * Shared menu for voice and audio bubbles: empty while preparing, otherwise save and forward with
 * null entries removed.
 */
private fun soundActions(
    preparing: Boolean,
    m: People.Message,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    ui: PeopleChatUi,
    forged: Set<String>,
    messageContents: SessionMessageContents,
    client: HappierClient,
    peerName: String,
    v: PeopleFiles.Ref,
): List<MessageAction> =
    if (preparing) {
        emptyList()
    } else {
        listOfNotNull(
            saveAction(savedMap, saving, ui, v, m.id),
            forwardAction(forged, messageContents, client, peerName, ui, v, m),
        )
    }

private fun voiceOf(
    m: People.Message,
    preparing: Boolean,
    peerName: String,
    isGroup: Boolean,
    sessionId: String,
    messageContents: SessionMessageContents,
    client: HappierClient,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    messages: List<People.Message>,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    ui: PeopleChatUi,
    forged: Set<String>,
    v: PeopleFiles.Ref,
): BubbleVoice {
    // A null play item throws here, so callers must only pass refs that playItemOf accepts. The
    // chat's sounds are passed as a lambda, so chatSounds runs only when the bubble calls it. The
    // last argument is false while the message is preparing.
    val item = playItemOf(peerName, isGroup, sessionId, messageContents, client, members, me, names, v, m)!!
    return BubbleVoice(
        item,
        { chatSounds(messages, messageContents, client, sessionId, peerName, isGroup, members, me, names) },
        soundActions(preparing, m, savedMap, saving, ui, forged, messageContents, client, peerName, v),
        !preparing,
    )
}

/**
 * Works like voiceOf, but receives the play item already built by the caller and also passes the
 * file's size.
 */
private fun audioOf(
    preparing: Boolean,
    messages: List<People.Message>,
    messageContents: SessionMessageContents,
    client: HappierClient,
    sessionId: String,
    peerName: String,
    isGroup: Boolean,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    m: People.Message,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    ui: PeopleChatUi,
    forged: Set<String>,
    v: PeopleFiles.Ref,
    item: PlayItem,
): BubbleAudio = BubbleAudio(
    item,
    { chatSounds(messages, messageContents, client, sessionId, peerName, isGroup, members, me, names) },
    v.size,
    soundActions(preparing, m, savedMap, saving, ui, forged, messageContents, client, peerName, v),
    !preparing,
)

private fun videoOf(
    preparing: Boolean,
    m: People.Message,
    photos: List<PeopleFiles.Ref>,
    mediaUi: PeopleChatMediaUi,
    picker: PeoplePicker,
    ui: PeopleChatUi,
    savedFiles: SavedFiles,
    wholeGallery: Boolean,
    client: HappierClient,
    messageContents: SessionMessageContents,
    messages: List<People.Message>,
    peerName: String,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    savedMap: State<Map<String, String>>,
    saving: SnapshotStateList<PeopleSave>,
    forged: Set<String>,
    v: PeopleFiles.Ref,
): BubbleVideo {
    // The menu is built up front: it is empty while preparing, otherwise it holds save and
    // forward.
    val actions = if (preparing) {
        emptyList()
    } else {
        listOfNotNull(
            saveAction(savedMap, saving, ui, v, m.id),
            forwardAction(forged, messageContents, client, peerName, ui, v, m),
        )
    }
    // Tapping opens the gallery at v's index in photos. The cover's flag is true while preparing,
    // or while mediaUi.opening holds this file's blob.
    return BubbleVideo(
        v.width,
        v.height,
        {
            if (!preparing) {
                openFiles(mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, photos, photos.indexOf(v), m.id)
            }
        },
        actions,
    ) { mod ->
        PeopleVideoCover(v, mod, preparing || mediaUi.opening == v.blob)
    }
}

private fun fileOf(
    savedFiles: SavedFiles,
    preparing: Boolean,
    mediaUi: PeopleChatMediaUi,
    saving: SnapshotStateList<PeopleSave>,
    m: People.Message,
    picker: PeoplePicker,
    ui: PeopleChatUi,
    savedMap: State<Map<String, String>>,
    wholeGallery: Boolean,
    client: HappierClient,
    messageContents: SessionMessageContents,
    messages: List<People.Message>,
    peerName: String,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    forged: Set<String>,
    f: PeopleFiles.Ref,
): BubbleFile {
    // reveal is non-null only when savedFiles has a handle for the blob. Both the bubble and the
    // folder menu item then call revealSaved with that handle.
    val reveal: (() -> Unit)? = savedFiles.handleOf(f.blob)?.let { h -> { revealSaved(picker, savedFiles, ui, f, h) } }
    // Файл занят, пока идёт подготовка, открытие или сохранение.
    val busy = preparing || mediaUi.opening == f.blob || saving.any { it.ref.blob == f.blob }
    // saved is read from savedMap keys, which are separate from the handle that reveal uses.
    val saved = savedMap.value.containsKey(f.blob)
    // Save and open do nothing while preparing. Open passes a one-item list at index 0, so the
    // viewer shows only this file.
    val onSave = {
        if (!preparing) {
            save(saving, ui, f, false, m.id)
        }
    }
    val onOpen = {
        if (!preparing) {
            openFiles(mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages, peerName, members, me, names, listOf(f), 0, m.id)
        }
    }
    // Save and forward are left out while preparing, but the reveal item is not. A file that is
    // still preparing yet already has a saved handle therefore keeps "Показать в папке".
    val actions = listOfNotNull(
        if (preparing) null else saveAction(savedMap, saving, ui, f, m.id),
        if (preparing) null else forwardAction(forged, messageContents, client, peerName, ui, f, m),
        reveal?.let { MessageAction("Показать в папке", Icons.Outlined.FolderOpen, it) },
    )
    return BubbleFile(f.name, f.size, busy, saved, onSave, reveal, onOpen, actions)
}
