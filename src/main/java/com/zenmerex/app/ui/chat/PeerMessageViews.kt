/*
 * Draws an incoming chat message, with its sender header, a long-press action menu and a body that
 * is either a media layout or formatted text. PeerBubble takes the effective text (from content
 * when given, else from the item) and uses it for the menu entries, the picture and media lookups,
 * the tail decision and the final layout. MessageMenuArea wraps MessageBubble, and both receive
 * the same group, text, emoji and tail flags, so the touch area matches the drawn bubble.
 * PeerLabel is the header row above the first bubble of a group. deleteActions adds the
 * destructive entries at the end of the menu.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.keepsScrollOnSelection
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberContentMedia
import com.zenmerex.app.ui.files.rememberMessagePictures
import com.zenmerex.app.ui.files.rememberRefMedia
import com.zenmerex.app.ui.movies.rememberFilmCards
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Compact sender header. With `to` set it shows "→ name" in a smaller style with tighter spacing
 * and a smaller chevron.
 */
@Composable
internal fun PeerLabel(
    name: String,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
    to: Boolean = false,
    face: (@Composable () -> Unit)? = null,
) {
    // One colour is used for the name and the chevron, so a clickable header reads as a single
    // link-coloured control.
    val ink = MaterialTheme.colorScheme.primary
    // The clip comes before clickable, so the press ripple stays inside the rounded corners.
    // Because heightIn and padding come after clickable, the touch target includes the 32dp
    // minimum height and the padding.
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .let {
                // Only a non-null onOpen makes the row clickable; the chevron at the end follows
                // the same condition.
                if (onOpen == null) it
                else it.clickable(
                    role = Role.Button,
                    onClickLabel = "Открыть чат",
                    onClick = onOpen,
                )
            }
            .heightIn(min = 32.dp)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(if (to) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The face is optional and, when present, comes before the name. spacedBy only puts gaps
        // between children that are actually emitted, so a missing face leaves no leading gap.
        face?.invoke()
        // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the chevron
        // stays visible, while a short name does not stretch the row.
        AppText(
            text = if (to) "→ $name" else name,
            modifier = Modifier.weight(1f, fill = false),
            color = ink,
            style = if (to) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron uses the same null check as the clickable modifier, so it appears only when
        // tapping the header does something.
        if (onOpen != null) {
            Icon(
                Icons.Outlined.ChevronRight,
                null,
                Modifier.size(if (to) 14.dp else 16.dp),
                ink,
            )
        }
    }
}

/**
 * Incoming bubble. Draws nothing when the item has no sender.
 */
@Composable
internal fun PeerBubble(
    item: ChatItem.User,
    label: String,
    avatarPack: String?,
    onOpenSender: (() -> Unit)?,
    onReply: (() -> Unit)? = null,
    onAsk: ((String)->Unit)? = null,
    reactions: MessageReactions? = null,
    onForward: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    group: BubbleGroup = BubbleGroup(),
    content: MessageContent? = null,
    attachmentTarget: (AttachmentHandle) -> FileTarget? = { null },
    resolvedCopyText: String? = null,
    onDelete: (() -> Unit)? = null,
    onDeleteAfter: (() -> Unit)? = null,
) {
    // A supplied content replaces the item's text, so everything below reads messageItem.text, not
    // item.text.
    val messageItem = if (content != null) item.copy(text = content.text) else item
    // With no sender the function returns before emitting anything, so no label, menu or bubble is
    // composed for that item.
    val from = messageItem.from ?: return
    val clipboard = LocalClipboardManager.current
    val copyRich = rememberRichCopy()
    // Copy actions use resolvedCopyText when given. A blank result drops both copy entries.
    val copied = resolvedCopyText ?: messageItem.text
    val t = LocalAppTokens.current
    // The theme tokens may be null; then fill and ink fall back to the Material surfaceContainer
    // and onSurface pair, which keeps text readable on the bubble.
    val fill = t?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer
    val ink = t?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface
    // Menu order is fixed: reply, forward, select, the two copy entries, then the delete entries.
    // Each entry appears only if its callback or condition is present, so the list can be empty.
    val actions = buildList {
        if (onReply != null) add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, onReply))
        if (onForward != null) add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, onForward))
        if (onSelect != null) add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, onSelect))
        if (copied.isNotBlank()) {
            // The rich copy goes through RichCopy, while the Markdown entry puts the raw text on
            // the clipboard unchanged.
            add(MessageAction("Копировать", Icons.Outlined.ContentCopy) { copyRich(RichCopy.of(copied)) })
            add(MessageAction("Копировать как Markdown", Icons.Outlined.Code) {
                clipboard.setText(AnnotatedString(copied))
            })
        }
        // The delete entries are added last, so destructive items always sit at the bottom of the
        // menu.
        addAll(deleteActions(onDelete, onDeleteAfter))
    }
    // Vertical spacing depends on grouping. A bubble in the middle of a group gets 1dp above and
    // below, so two neighbours are 2dp apart. A lone bubble gets 6dp on each side, giving a 12dp
    // gap to the next lone bubble.
    val modifier = Modifier
        .fillMaxWidth()
        .bubbleRow(false)
        .padding(top = if (group.top) 1.dp else 6.dp, bottom = if (group.bottom) 1.dp else 6.dp)
        .keepsScrollOnSelection()
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The sender label appears only on a bubble that does not continue a group from above.
        if (!group.top) {
            PeerLabel(
                label,
                onOpenSender,
                Modifier.bubbleBody(mine = false),
                face = {
                    if (from.assistant || avatarPack != null) {
                        // An avatar is shown when the sender is an assistant or when an avatar
                        // pack is supplied. Any other sender gets a terminal icon of 18dp,
                        // slightly smaller than the 22dp avatar.
                        AssistantAvatar(label, avatarPack, 22.dp)
                    } else {
                        Icon(
                            Icons.Outlined.Terminal,
                            null,
                            Modifier.size(18.dp),
                            MaterialTheme.colorScheme.primary,
                        )
                    }
                },
            )
        }
        // The parsed pictures feed both the inline-image local below and the content media lookup.
        val parsed = rememberMessagePictures(messageItem.text, content, attachmentTarget)
        // Media comes from one of two sources. With content present, it is resolved from the
        // content together with the pictures already found in the text (parsed.inText). Without
        // content, it comes only from the item's attachments.
        val refMedia = if (content != null) rememberContentMedia(content, attachmentTarget, parsed.inText)
        else rememberRefMedia(messageItem.attachments)
        // Film cards are appended after the referenced media, so either source switches the bubble
        // to the media layout.
        val filmMedia = refMedia + rememberFilmCards(messageItem.text)
        // A createdAt of zero or less shows no time.
        val mediaTime = if (messageItem.createdAt > 0L) bubbleClock(messageItem.createdAt) else null
        // No tail when the group continues below or the bubble only holds media drawn over blank text.
        val tailed = when {
            // Inside a group, only the bottom-most bubble keeps a tail.
            group.bottom -> false
            // For example, a single picture drawn over blank text gets no tail. The same picture
            // with the caption "hi" keeps its tail, because the text is not blank. If any media
            // item is not drawn over the text, the bubble is tailed as well.
            filmMedia.isNotEmpty() &&
                filmMedia.all { m -> m.overText } &&
                messageItem.text.isBlank() -> false
            else -> true
        }
        // emojiAllowed is false whenever there is any media or film card. The same value is passed
        // to MessageBubble below, so the menu area and the bubble agree on how the message is
        // sized.
        MessageMenuArea(
            actions,
            Modifier.bubbleTouches(mine = false, group = group, text = messageItem.text, emojiAllowed = filmMedia.isEmpty(), tailed = tailed),
            true,
            reactions?.pick,
            onAsk,
            MessageBody(messageItem.text, onAsk = onAsk),
        ) {
            // Incoming bubbles take the token fill colour and never use the glass style. The
            // parameter passed to the content lambda is ignored.
            MessageBubble(
                mine = false, group = group, text = messageItem.text, time = mediaTime,
                reactions = reactions, emojiAllowed = filmMedia.isEmpty(), tailed = tailed, allowGlass = false,
                incomingFill = fill,
            ) { _ ->
                CompositionLocalProvider(LocalInlineImages provides parsed.images) {
                    // Any media or film card switches the bubble to MediaMessageContent. Otherwise
                    // the text is drawn by MessageContent, which chooses between plain and
                    // markdown rendering.
                    if (filmMedia.isNotEmpty()) {
                        BoxWithConstraints {
                            // The width is the smaller of the space the parent offers and
                            // MessageWidths.Incoming. This way a narrow screen shrinks the media,
                            // while a wide one caps it at the incoming bubble width.
                            MediaMessageContent(
                                mine = false, maxWidth = minOf(maxWidth, MessageWidths.Incoming),
                                text = messageItem.text, time = mediaTime, ticks = null, ink = ink,
                                style = MaterialTheme.typography.bodyLarge, quote = null, media = filmMedia,
                                reactions = reactions,
                            )
                        }
                    } else {
                        // The link colour falls back to the theme primary when LocalExtraColors
                        // leaves link Unspecified. The time meta is emitted only when createdAt
                        // produced a time, so messages without a timestamp show no clock.
                        MessageContent(
                            text = messageItem.text,
                            plain = BubbleText.isPlain(messageItem.text),
                            ink = ink,
                            link = LocalExtraColors.current.link.takeIf { it != Color.Unspecified }
                                ?: MaterialTheme.colorScheme.primary,
                            mine = false,
                            time = mediaTime,
                            reactions = reactions,
                            most = MessageWidths.Incoming,
                            widthOf = messageItem.text,
                            meta = { if (mediaTime != null) BubbleMeta(mediaTime, null, ink) },
                            markdown = {
                                ChatMarkdown(
                                    messageItem.text,
                                    chatMarkdownColors(textColor = ink),
                                    chatMarkdownTypography(),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/** The menu entries that forget the message, or everything after it, when the chat allows it. */
private fun deleteActions(onDelete: (() -> Unit)?, onDeleteAfter: (() -> Unit)?): List<MessageAction> = listOfNotNull(
    onDelete?.let { MessageAction("Забыть это сообщение", Icons.Outlined.DeleteOutline, true, null, it, danger = true) },
    onDeleteAfter?.let { MessageAction("Забыть всё после", Icons.Outlined.DeleteOutline, true, null, it, danger = true) },
)
