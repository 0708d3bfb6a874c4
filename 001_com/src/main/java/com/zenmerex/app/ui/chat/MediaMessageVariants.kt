/*
 * Draws media messages in two ways. One builds a column with a menu-wrapped, clipped bubble and an
 * optional warning line. The other hands everything to MessageBubble and draws the media as its
 * overlay. A fixed list pairs emoji characters with reaction keys for a reaction sheet, and ends
 * with an entry keyed by ReactionConfig.CUSTOM_ICON_KEY. Both functions read the same bubble
 * group, emoji count and photosAlone flag, and derive the bubble shape or tail from them by the
 * same rule.
 */
package com.zenmerex.app.ui.chat

// Stays out of the build: parts of the first commit's MediaMessageContent.kt that nothing calls and
// that use names defined nowhere in the project (ReactEmoji, ReactionConfig, mediaMessageBubbleBody,
// MediaMessageBubbleBody, and MessageBubble parameters such as replyTo, isEmojiOnly, hideTail,
// overlay). MediaMessageBubble in MediaMessageContent.kt draws media messages.

private val REACT_SHEET_EMOJIS = listOf(
    ReactEmoji("\uD83D\uDC4D", "like"), ReactEmoji("\u2764\uFE0F", "love"), ReactEmoji("\uD83D\uDE02", "haha"),
    ReactEmoji("\uD83D\uDE2E", "wow"), ReactEmoji("\uD83D\uDE22", "sad_emote"), ReactEmoji("\uD83D\uDE0D", "love_face"),
    ReactEmoji("\uD83D\uDE21", "angry"), ReactEmoji("\uD83E\uDD14", "think"), ReactEmoji("\uD83D\uDC4F", "clap"),
    ReactEmoji("\uD83D\uDE4F", "pray"), ReactEmoji("\uD83C\uDF89", "party"), ReactEmoji("\uD83D\uDD25", "fire"),
    ReactEmoji("\uD83D\uDC4C", "ok"), ReactEmoji("\uD83D\uDE4C", "raise_hands"), ReactEmoji("\uD83D\uDE0E", "cool"),
    ReactEmoji("\uD83D\uDE34", "sleep"), ReactEmoji("\uD83E\uDD23", "lol"), ReactEmoji("\uD83D\uDE2D", "cry"),
    ReactEmoji("\uD83D\uDE03", "smile_big"), ReactEmoji("\uD83E\uDD70", "hearts_face"), ReactEmoji("\uD83D\uDC4E", "thumbs_down"),
    ReactEmoji("\uD83E\uDD2F", "mind_blown"), ReactEmoji("\uD83D\uDCAA", "strong"), ReactEmoji("\uD83D\uDE4C", "hooray"),
    ReactEmoji(" ", ReactionConfig.CUSTOM_ICON_KEY),
)

/**
 * Builds one message column: the bubble is clipped to its shape, wrapped in a message menu area,
 * and followed by the optional warning. Besides the actions and reaction pick, the menu area also
 * receives a MessageBody for the text, built either plain or from markdown.
 */
@Composable
private fun mediaMessageBubbleContent(
    modifier: Modifier,
    mine: Boolean,
    actions: List<MessageAction>,
    emoji: Int,
    photosAlone: Boolean,
    group: BubbleGroup,
    reactions: MessageReactions?,
    onAsk: (String) -> Unit,
    text: String,
    time: String,
    ticks: TickState,
    onClick: () -> Unit,
    allowedWidth: Float,
    media: List<BubbleAttachment>,
    replyTo: ReplyRef?,
    forwardedFrom: String?,
    author: BubbleAuthor,
    style: TextStyle,
    quoteAccent: Long,
    onOpenReply: (ReplyRef) -> Unit,
    warning: String?,
    calm: Boolean,
) {
    // Alignment puts own messages (mine) at the end edge and others at the start edge, so the
    // warning line below sits on the same side as its bubble.
    Column(modifier.fillMaxWidth().bubbleRow(mine),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // Messages with a positive emoji count get a fixed 12 dp rounded shape. Other messages use
        // the bubble shape, whose third argument is true only when the message is not at the
        // bottom of its group and is not a photos-only bubble.
        val shape = when {
            // For example, emoji 2 gives the 12 dp shape whatever the group. With emoji 0,
            // group.bottom false and photosAlone false pass true as the third argument, while
            // group.bottom true passes false.
            emoji > 0 -> RoundedCornerShape(12.dp)
            else      -> BubbleShape(mine, group, !group.bottom && !photosAlone)
        }
        // Plain text is shown as is; anything else is prepared as markdown first.
        MessageMenuArea(actions, Modifier.clip(shape), true, reactions?.pick, onAsk,
            if (BubbleText.isPlain(text)) MessageBody(text, selectable = false, onAsk = onAsk)
            else MessageBody(MarkdownInput.forDisplay(text), onAsk = onAsk)) {
            // All media, reply, forward, author and style values go unchanged to
            // mediaMessageBubbleBody, and so does onClick. This function itself only chooses the
            // shape, the menu and the warning.
            mediaMessageBubbleBody(mine, group, text, time, ticks, reactions, emoji, photosAlone, onClick,
                allowedWidth, media, replyTo, forwardedFrom, author, style, quoteAccent, onOpenReply)
        }
        // The warning line appears only when a warning is given. A calm warning uses the muted
        // variant colour; any other uses the error colour.
        warning?.let {
            // labelSmall sets the warning in smaller type than the message body, and
            // bubbleBody(mine) is applied to it as it is to the body.
            AppText(
                it,
                style = MaterialTheme.typography.labelSmall,
                color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                modifier = Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}


/**
 * Renders through MessageBubble with the media body in its overlay slot. MessageBubble gets the
 * text, time, ticks and reactions, and the overlay gets them again together with the media, reply,
 * forward and author. A long press on the bubble runs onClick. emoji is used as a count: any value
 * above 0 marks the bubble emoji-only, which matches the 12 dp shape rule of the function above.
 */
@Composable
private fun MediaMessageBubbleMessage(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    time: String,
    ticks: TickState,
    reactions: MessageReactions,
    emoji: Int,
    photosAlone: Boolean,
    onClick: () -> Unit,
    allowedWidth: Float,
    media: List<Any>,
    replyTo: ReplyRef,
    forwardedFrom: String,
    author: BubbleAuthor,
    style: TextStyle,
    quoteAccent: Long,
    onOpenReply: (ReplyRef) -> Unit
) {
    // The reply is passed as null here because the overlay body draws its own reply plate. Passing
    // it in both places would show it twice. The tail is hidden unless this is the last bubble of
    // its group, but photosAlone always keeps it. The tail is hidden unless this is the last
    // bubble of its group, but photosAlone always keeps it.
    MessageBubble(
        mine = mine,
        group = group,
        text = text,
        time = time,
        ticks = ticks,
        reactions = reactions,
        replyTo = null,
        isEmojiOnly = emoji > 0,
        hideTail = !group.bottom && !photosAlone,
        transparentBg = false,
        onLongPress = onClick,
        compactTime = false,
        overlay = {
            MediaMessageBubbleBody(
                allowedWidth = allowedWidth,
                media = media,
                replyTo = replyTo,
                forwardedFrom = forwardedFrom,
                author = author,
                text = text,
                mine = mine,
                time = time,
                reactions = reactions,
                ticks = ticks,
                style = style,
                quoteAccent = quoteAccent,
                onOpenReply = onOpenReply
            )
        }
    )
}

