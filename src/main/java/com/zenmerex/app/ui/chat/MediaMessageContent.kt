/*
 * Lays out chat message bubbles that combine media, attachment rows, text, reactions and a
 * time/ticks meta. MediaMessageBubble is the entry point: it builds the attachment list, then
 * either draws a lone round video with no bubble surface (plates above, the round, a dark meta
 * pill below) or wraps MediaBubbleBody in BubbleSurface, followed by a reaction strip and an
 * optional warning. MediaMessageContent first works out one bubble width from the measured text,
 * label lines, file rows, reactions and meta. It then stacks author and forward lines, quote,
 * media blocks, text, the below slot and attachment rows at that width. The meta is placed
 * according to what follows it: overlaid on the last media block, inline or under the text, on the
 * last row, in a reactions footer, or alone at the end.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.movies.FilmBubbleRow
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.video.TranscribeAt
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.video.RoundVideoSize
import kotlin.comparisons.minOf
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import com.zenmerex.app.core.people.PeopleFiles
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.ui.media.BubbleRoundButton
import com.zenmerex.app.ui.media.MusicRow
import com.zenmerex.app.ui.media.VoiceMessageRow
import androidx.compose.foundation.layout.wrapContentWidth
import com.zenmerex.app.core.model.MessagePresentation
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

private val PadH = 14.dp
private val PadTop = 8.dp
private val PadBottom = 6.dp
private val MetaGap = 10.dp
private val PhotoMax = 300.dp
private val AnswerPhotoMax = 440.dp

// Фиксированная ширина карточки вложения.
private val AttachWidth = 252.dp
/**
 * 10 + 44 + 10 + 14 gives 78 dp; FileRow spends 10 dp of start padding, a 10 dp spacer and PadH of
 * end padding around its button and text, so filesWidth adds this to the measured text.
 */
private val FileInset = 10.dp + 44.dp + 10.dp + PadH       // отступ под иконку и паддинги

/**
 * Matches the check icon in FileRow: 2 dp start padding plus a 12 dp icon.
 */
private val SavedMarkWidth = 14.dp

// Медиа-вложения: фото, видео и кружок.
val BubbleAttachment.overText: Boolean
    get() = this is BubbleAttachment.Photos || this is BubbleAttachment.Video || this is BubbleAttachment.Round

/**
 * Renders one message bubble's content: optional quote, attachments (media, voice,
 * files), the text body, and an optional trailing time/ticks row.
 */
@Composable
fun MediaMessageContent(
    mine: Boolean,
    maxWidth: Dp,
    text: String,
    time: String?,
    ticks: TickState?,
    ink: Color,
    style: TextStyle,
    quote: (@Composable (Modifier) -> Unit)?,
    media: List<BubbleAttachment>,
    /** Forwarded-from line drawn above the content. Null = none. */
    forward: AnnotatedString? = null,
    /** Reactions shown in the bubble's footer. */
    reactions: MessageReactions? = null,
    /** Author line drawn at the top of the bubble. Null = none. */
    author: AnnotatedString? = null,
    /** Whether [text] is plain text rather than markdown. */
    plain: Boolean = BubbleText.isPlain(text),
    /** Whether markdown [text] is passed through [MarkdownInput.forDisplay] before display. */
    typed: Boolean = true,
    /** Replaces the default time + ticks meta. */
    timeMeta: (@Composable (Color) -> Unit)? = null,
    /** Extra width reserved in the meta's row. */
    extraMeta: Dp = 0.dp,
    /** Caption slot drawn at the top of the block, like [quote]. */
    source: (@Composable (Modifier) -> Unit)? = null,
    /** Content drawn below the text body. */
    below: (@Composable () -> Unit)? = null,
    /**
     * An answer: the text is laid out across the full [maxWidth], the bubble may grow
     * past the photo block's width, and media is capped at [AnswerPhotoMax].
     */
    answer: Boolean = false,
) {
    // Attachments drawn as media blocks vs. rows stacked under the text.
    val visual = media.filter { it.overText }
    // Everything that is not a photo, video or round (voice, audio, file, film) becomes a
    // full-width row stacked under the text.
    val rows = media.filterNot { it.overText }
    // Only the file values are needed here, to measure how wide their name and size lines need the
    // bubble to be.
    val files = rows.filterIsInstance<BubbleAttachment.File>().map { it.value }
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    val metaStyle = MaterialTheme.typography.labelSmall

    // Zero when there is no time, so a meta-less bubble reserves only extraMeta.
    val metaWidth = (if (time != null) rememberMetaWidth(time, ticks) else 0.dp) + extraMeta
    // True only when reactions exist and their list is non-empty; a footer is then drawn and the
    // meta moves into it.
    val badges = reactions?.list?.isNotEmpty() == true
    val reactionsWidth = rememberReactionsWidth(reactions)

    val hasText = text.isNotBlank()
    val textMeta = rows.isEmpty() // meta sits with the text only when no rows follow it

    // Photos cap the bubble at PhotoMax: with maxWidth 360 dp the block is 300 dp, with maxWidth
    // 280 dp it is 280 dp.
    val photoWidth = if (visual.isNotEmpty()) photoBlockWidth(maxWidth) else null
    // Text wraps inside the photo width minus both side paddings, so it never pushes the bubble
    // wider than its media; e.g. 300 − 28 = 272 dp. An answer instead wraps across the full
    // maxWidth.
    val inner = (if (answer) maxWidth else photoWidth ?: maxWidth) - PadH * 2
    val markdown = hasText && !plain
    // Keyed on text, markdown and typed so forDisplay runs again only when one of them changes;
    // plain text is used unchanged.
    val shown = remember(text, markdown, typed) {
        if (markdown && typed) MarkdownInput.forDisplay(text) else text
    }
    // Markdown puts meta and reactions together in a BubbleFoot under the text, so it reserves
    // their combined width; plain text gets them separately for TextWithMeta. No width is reserved
    // when rows follow, because the meta then moves to the last row.
    val layout = if (markdown) {
        val markdownMeta =
            when {
                !textMeta -> 0.dp
                badges -> reactionsWidth + MetaGap + metaWidth
                else -> metaWidth
            }
        rememberMarkdownFit(shown, style, inner, markdownMeta)
    } else {
        rememberTextFit(
            text, style, inner,
            if (textMeta) metaWidth else 0.dp,
            if (textMeta) reactionsWidth else 0.dp,
        )
    }

    // A quote or source line needs at least 140 dp of content width, so a short message under a
    // long quote still gets a usable bubble.
    val quoteLine = quote != null || source != null
    val quoteWidth = if (quoteLine) 140.dp else 0.dp
    // Forward and author lines are measured together; the bubble takes the widest.
    val bubbleLabelStyle = MaterialTheme.typography.bodyMedium
    // Both lines are measured with the same style and measurer used for drawing; with neither
    // present the width is zero.
    val labelWidth = remember(forward, author, bubbleLabelStyle, density) {
        listOfNotNull(forward, author).maxOfOrNull { line ->
            with(density) {
                // The label is drawn with an ellipsis, so the extra 1dp of slack over the
                // measured width keeps a line that just fits from being cut.
                measurer.measure(line, bubbleLabelStyle, maxLines = 2).size.width.toDp() + 1.dp
            }
        } ?: 0.dp
    }
    val fileStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    // The key lists each file's name, size, saved flag and detail, so a change in any of them, not
    // only in the list identity, triggers a new measurement.
    val filesWidth = remember(
        files.map { listOf(it.name, it.size, it.saved, it.detail) }, fileStyle, metaStyle, metaWidth, density
    ) {
        files.maxOfOrNull { f ->
            with(density) {
                val name = measurer.measure(f.name, fileStyle).size.width.toDp()
                val size = measurer
                    .measure(fileSizeLine(f), metaStyle)
                    .size.width.toDp() +
                    // A saved file's size line also carries the saved mark.
                    if (f.saved) SavedMarkWidth else 0.dp
                // The name sits above the size line, which shares its row with the meta.
                FileInset + maxOf(name, size + MetaGap + metaWidth) + 1.dp
            }
        } ?: 0.dp
    }
    // Any row forces at least AttachWidth (252 dp); a file that needs more (such as 260 dp) widens
    // it further.
    val attachWidth = maxOf(if (rows.isNotEmpty()) AttachWidth else 0.dp, filesWidth)
    // The footer holds reactions, a gap and the meta side by side, plus both side paddings.
    val footWidth = if (badges) reactionsWidth + MetaGap + metaWidth + PadH * 2 else 0.dp
    // The bubble takes the widest of all its parts, each given its side paddings; e.g. text 180 dp
    // becomes 208 dp, but one file row lifts it to 252 dp.
    val rawWidth = maxOf(
        (layout?.width ?: 0.dp) + PadH * 2,
        quoteWidth + PadH * 2,
        labelWidth + PadH * 2,
        attachWidth, metaWidth + PadH * 2, footWidth,
    )
    // A photo block sets the width; an answer may still grow past it for its text.
    val width = when {
        // Without photos the content decides; with photos (and no answer) the photo width wins and
        // wider content must wrap inside it, the text already having been laid out to fit.
        photoWidth == null -> rawWidth
        answer -> maxOf(rawWidth, photoWidth)
        else -> photoWidth
    }.coerceAtMost(maxWidth)
    // An answer's media stops at 440 dp: with width 480 dp the media is 440 dp wide and no longer
    // fills the bubble.
    val mediaWidth = if (answer) minOf(width, AnswerPhotoMax) else width
    val heading = forward ?: author
    // When true, media blocks are drawn with 6 dp side padding and a 12 dp rounded clip instead of
    // bleeding to the bubble edges.
    val inset = quote != null || source != null || heading != null || mediaWidth < width

    // A caller's timeMeta replaces the default; without a time the default draws nothing.
    val metaIn: @Composable (Color) -> Unit = timeMeta ?: { c ->
        if (time != null) BubbleMeta(time, ticks, c)
    }
    // The regular meta uses the bubble ink; the overlay on media calls metaIn with white instead.
    val meta: @Composable () -> Unit = { metaIn(ink) }

    // Every child is laid out inside this one width computed above.
    Column(Modifier.width(width)) {
        // Anything drawn after the label lines gives them a 2 dp bottom gap; with nothing after
        // them they sit flush.
        val under = quote != null || source != null || media.isNotEmpty()
        // The author line comes first with 8 dp above; it is cut to one line with an ellipsis.
        author?.let {
            AppText(
                it,
                Modifier.padding(
                    start = PadH,
                    top = 8.dp,
                    end = PadH,
                    bottom = if (forward == null && !under) 0.dp else 2.dp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = bubbleLabelStyle,
            )
        }
        // Under an author line the forward line needs no top spacing of its own.
        forward?.let {
            AppText(
                it,
                Modifier.padding(
                    start = PadH,
                    top = if (author != null) 0.dp else 8.dp,
                    end = PadH,
                    bottom = if (!under) 0.dp else 2.dp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = bubbleLabelStyle,
            )
        }
        // The quote gets 6 dp below only when media follows it directly; a source slot takes that
        // gap instead.
        if (quote != null) {
            quote(
                Modifier.fillMaxWidth().padding(
                    start = 8.dp,
                    top = 8.dp,
                    end = 8.dp,
                    bottom = if (source == null && visual.isNotEmpty()) 6.dp else 0.dp,
                )
            )
        }
        // Uses the same horizontal padding as the text, unlike the quote's 8 dp.
        if (source != null) {
            source(
                Modifier.fillMaxWidth().padding(
                    start = PadH,
                    top = PadTop,
                    end = PadH,
                    bottom = if (visual.isNotEmpty()) 6.dp else 0.dp,
                )
            )
        }

        // With nothing below the media, the meta is overlaid on the last block.
        val overMeta = !hasText && rows.isEmpty() && !badges && below == null && time != null
        // The first block gets 6 dp above only when the inset came from narrow media and nothing
        // is drawn above it; later blocks are separated by 2 dp.
        visual.forEachIndexed { index, attachment ->
            val gap = when {
                index > 0 -> 2.dp
                inset && heading == null && quote == null && source == null -> 6.dp
                else -> 0.dp
            }
            // Each block spans mediaWidth, which can be narrower than the bubble for answers.
            Box(Modifier.width(mediaWidth).padding(top = gap)) {
                // Rounds are centred with 6 dp above and below; photos and videos fill the block.
                when (attachment) {
                    is BubbleAttachment.Photos -> PhotoGrid(attachment.value, inset)
                    is BubbleAttachment.Video -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                        VideoBlock(attachment.value, inset)
                    }
                    is BubbleAttachment.Round -> Box(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        attachment.value.draw(Modifier, TranscribeAt.Inside)
                    }
                    else -> {}
                }
                // The overlay goes on the bottom-right of the last block only, on a dark
                // translucent pill so white meta stays readable on any image.
                if (overMeta && index == visual.lastIndex) {
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.42f))
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        metaIn(Color.White)
                    }
                }
            }
        }

        // layout can be null, in which case no text body is drawn even if text is present.
        if (hasText && layout != null) {
            // Full top padding only when the text is the first thing in the bubble; otherwise 4
            // dp. The bottom padding is needed only when the meta ends the text block.
            val textPad = Modifier.padding(
                start = PadH,
                top = if (heading == null && quote == null && source == null && visual.isEmpty()) PadTop else 4.dp,
                end = PadH,
                bottom = if (textMeta) PadBottom else 0.dp,
            )
            // Links in own bubbles take the ink colour; in others the theme's link colour when
            // specified, else the primary colour.
            val link = if (mine) {
                ink
            } else {
                LocalExtraColors.current.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
            }
            // Markdown cannot flow the meta inline, so the meta and any reactions go on a foot row
            // under it.
            if (markdown) {
                Column(textPad) {
                    MessageText {
                        mediaMessageMarkdown(shown, mine, ink)
                    }
                    // Only when the meta belongs to the text block and there is a time or
                    // reactions to show.
                    if (textMeta && (time != null || badges)) {
                        BubbleFoot(reactions, mine, ink, Modifier.padding(top = 2.dp), meta)
                    }
                }
            } else if (textMeta) {
                // The meta is inline only when the measured layout allowed it and a time exists;
                // reactions are passed along so they share the text's last line or foot.
                TextWithMeta(
                    rememberBubbleText(text, link), style, ink, layout.inline && time != null, mine, reactions,
                    textPad, meta,
                )
            } else {
                // Rows follow, so the text is drawn without meta and without bottom padding.
                Box(textPad) {
                    MessageText {
                        Text(rememberBubbleText(text, link), color = ink, style = style)
                    }
                }
            }
        }

        // The slot takes the closing bottom padding only when no rows or footer come after it.
        below?.let {
            Box(
                Modifier.padding(
                    start = PadH,
                    end = PadH,
                    bottom = if (rows.isEmpty() && !badges) PadBottom else 0.dp,
                )
            ) {
                it()
            }
        }

        // Only the last row carries the meta, and only when no footer takes it.
        val rowMeta = if (!badges && time != null) meta else null
        // Rows are drawn at full bubble width in list order; last tells each row to use the larger
        // closing bottom padding.
        rows.forEachIndexed { index, attachment ->
            val last = index == rows.lastIndex
            // Earlier rows never get the meta.
            val m = if (last) rowMeta else null
            when (attachment) {
                is BubbleAttachment.Voice -> attachment.value.let { v ->
                    AttachmentOwnMenu(ownMenu(v.actions)) {
                        mediaMessageVoice(v, mine, ink, m, last)
                    }
                }
                is BubbleAttachment.Audio -> attachment.value.let { a ->
                    AttachmentOwnMenu(ownMenu(a.actions)) {
                        mediaMessageAudio(a, mine, ink, m, last)
                    }
                }
                is BubbleAttachment.File -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                    FileRow(attachment.value, mine, ink, m, last)
                }
                is BubbleAttachment.Film -> FilmBubbleRow(attachment.link, ink, m, last)
                else -> {}
            }
        }

        // The footer is drawn here when reactions exist and the text did not already host them,
        // either because there is no text or because rows followed it.
        if (badges && (!hasText || !textMeta)) {
            BubbleFoot(
                reactions, mine, ink,
                Modifier.padding(horizontal = PadH, vertical = PadBottom),
                meta,
            )
        } else if (!hasText && media.isEmpty() && time != null) {
            // A bubble with no text and no media but a time still shows its meta, right-aligned on
            // its own line.
            Box(Modifier.align(Alignment.End).padding(horizontal = PadH, vertical = PadBottom)) {
                meta()
            }
        }
    }
}

/**
 * Media rendering for message bubbles.
 */
/** Width of a photo block: [maxWidth], but never wider than [PhotoMax]. */
private fun photoBlockWidth(maxWidth: Dp): Dp = minOf(PhotoMax, maxWidth)

/**
 * A rounded preview card used to display only media inside a message bubble.
 */
@Composable
fun MediaCard(
    mine: Boolean,
    media: List<BubbleAttachment>,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list, not even an empty bubble.
    if (media.isEmpty()) return
    // Blank text and a null time mean the card shows no meta and no text, only the media at their
    // computed width.
    MessageBubble(
        mine = mine,
        group = BubbleGroup(),
        text = "",
        time = null,
        content = { ink ->
            MediaMessageContent(
                mine,
                maxWidth,
                "",
                null,
                null,
                ink,
                MaterialTheme.typography.bodyLarge,
                null,
                media,
            )
        },
        modifier = modifier,
    )
}

/** "Переслано от <name>": a subtle prefix plus the source name in emphasis. */
internal fun forwardLine(name: String, ink: Color): AnnotatedString = buildAnnotatedString {
    // The newline puts the source name on its own line, which is why forward lines are measured
    // and drawn with up to two lines.
    withStyle(SpanStyle(color = ink.copy(alpha = 0.72f))) { append("Переслано от\n") }
    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) { append(name) }
}

/**
 * Plates shown with a round video: the author name and the "Переслано от …"
 * line on one plate, the reply quote on another. Renders nothing if the
 * author, the forward source and the reply are all absent.
 */
@Composable
private fun RoundPlates(
    author: BubbleAuthor?,
    forwardedFrom: String?,
    replyTo: ReplyRef?,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    // A plate is drawn only for the parts that are present; with none there is nothing to draw.
    if (author == null && forwardedFrom == null && replyTo == null) return
    // The plate uses the theme's agent bubble colour when one is specified, otherwise the card
    // colour.
    val agentBubble = com.zenmerex.app.ui.theme.LocalAppTokens.current?.agentBubble
        ?.takeIf { it != Color.Unspecified }
    val plateColor = agentBubble ?: cardColor()
    // Plates always use the ink of an incoming bubble.
    val ink = bubbleInk(mine = false)
    // Each plate is capped at the round video's width and clipped to 10 dp corners, with 4 dp
    // before the next item.
    val plateBase = Modifier.padding(bottom = 4.dp).widthIn(max = RoundVideoSize).clip(RoundedCornerShape(10.dp)).background(plateColor)
    // Author (one line) plus forward (two lines, its own newline included) gives at most the three
    // lines allowed below.
    val headerText = buildAnnotatedString {
        if (author != null) append(authorLine(author, ink))
        if (forwardedFrom != null) {
            if (author != null) append("\n")
            append(forwardLine(forwardedFrom, ink))
        }
    }
    // With only a reply, the header is empty and its plate is skipped.
    if (headerText.isNotEmpty()) {
        com.zenmerex.app.ui.AppText(
            text = headerText,
            modifier = plateBase.padding(8.dp, 3.dp),
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
            // At most three caption lines; longer text ellipsizes.
            maxLines = 3, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
    }
    // The click lambda is remembered per callback and reply, so recomposition does not hand
    // ReplyQuote a new one each time.
    if (replyTo != null) {
        ReplyQuote(replyTo, ink, androidx.compose.material3.MaterialTheme.colorScheme.primary,
            onClick = onOpenReply?.let { open -> remember(open, replyTo) { { open(replyTo) } } },
            modifier = plateBase.padding(4.dp))
    }
}

/**
 * The author's name uses the author's own colour in semibold; an optional label follows after a
 * middle dot, dimmed to 60% of the ink.
 */
internal fun authorLine(a: BubbleAuthor, ink: Color): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = a.color, fontWeight = FontWeight.SemiBold)) { append(a.name) }
    a.label?.let {
        withStyle(SpanStyle(color = ink.copy(alpha = 0.6f))) { append(" · $it") }
    }
}

private const val VIEWER_TAG_RANGE = "hav_rng"
private val MSG_INITIALS_COLORS = intArrayOf(0xFF5B6C7D.toInt(), 0xFF7A629E.toInt(), 0xFF4E7F6A.toInt(), 0xFF2C6CB0.toInt(), 0xFF8A6238.toInt(), 0xFF3E7E8A.toInt(), 0xFF6A5ACD.toInt(), 0xFF9A8410.toInt())

@Composable
private fun PhotoGrid(p: BubblePhotos, inset: Boolean) {
    val gap = 2.dp
    // Inset photos get 6 dp side padding and 12 dp rounded corners; otherwise they run to the
    // bubble edges.
    val m = if (inset) Modifier
        .padding(horizontal = 6.dp, vertical = 0.dp)
        .clip(RoundedCornerShape(12.dp)) else Modifier
    // A single photo flagged ownHeight is drawn at full width and its own height, with no ratio
    // applied.
    if (p.count == 1 && p.ownHeight) {
        AttachmentOwnMenu(ownMenu(p, 0)) { PhotoGridWideFrame(m, p) }
        return
    }
    if (p.count == 1) {
        val w = p.width
        val h = p.height
        // Width over height when both are positive, else square; e.g. 4000 × 3000 gives 1.33.
        val ratio0 = if ((w ?: 0) > 0 && (h ?: 0) > 0)
            w!!.toFloat() / h!!.toFloat() else 1f
        // Extreme shapes are clamped: 1000 × 3000 (0.33) becomes 0.62, and 4000 × 1000 (4.0)
        // becomes 1.8.
        val ratio = ratio0.coerceIn(0.62f, 1.8f)
        AttachmentOwnMenu(ownMenu(p, 0)) { PhotoGridRatioFrame(m, ratio, p) }
        return
    }
    // At most six tiles are shown; the rest are counted on the last tile.
    val shown = minOf(p.count, 6)
    Column(m.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Two tiles per row, rounding up: five tiles give three rows.
        for (row in 0 until (shown + 1) / 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (col in 0 until 2) {
                    val i = row * 2 + col
                    // Skips the empty second cell of an odd last row.
                    if (i >= shown) continue
                    // An odd last photo sits alone in its row and gets a wider cell.
                    val isLastLone = i == shown - 1 && shown % 2 == 1
                    // A lone last tile spans the whole row at 2:1, so its height roughly matches
                    // the square tiles above; five photos give two rows of squares and one wide
                    // tile.
                    Box(Modifier.weight(1f).aspectRatio(if (isLastLone) 2f else 1f)) {
                        // Each tile's menu asks for the actions of its own photo index.
                        AttachmentOwnMenu(ownMenu(p, i)) { PhotoGridCell(p, i, shown) }
                    }
                }
            }
        }
    }
}

/** Контекстное меню своего пузыря — напрямую готовым списком пунктов; null, если пунктов нет. */
private fun ownMenu(actions: List<MessageAction>): (() -> List<MessageAction>)? =
    actions.takeIf { it.isNotEmpty() }?.let { { it } }

/** Контекстное меню своего пузыря-фото у конкретной плитки. */
private fun ownMenu(p: BubblePhotos, i: Int): () -> List<MessageAction> = { p.actions(i) }

/** Отступы строки плеера: у последней снизу [PadBottom], иначе 4 dp. */
private fun PlayerRowPadding(last: Boolean): Modifier =
    Modifier.padding(start = 10.dp, top = 10.dp, end = PadH, bottom = if (last) PadBottom else 4.dp)

/**
 * Ratio example: 1920 × 1080 gives 1.78; a missing or zero dimension falls back to 16:9, then to
 * the same 0.62–1.8 clamp as photos.
 */
@Composable
private fun VideoBlock(v: BubbleVideo, inset: Boolean) {
    // При inset видео обрезается по закруглённой форме своего блока.
    // Пропорции берутся из размеров видео (иначе 16:9) и ограничиваются 0.62–1.8.
    val ratio = (v.width?.takeIf { it > 0 && (v.height ?: 0) > 0 }
        ?.let { it.toFloat() / v.height!!.toFloat() } ?: (16f / 9f)).coerceIn(0.62f, 1.8f)
    // Clicks cover the whole frame: a tap opens the video and its actions are served from a lambda
    // remembered per video.
    val frame = (if (inset) Modifier.padding(horizontal = 6.dp).clip(RoundedCornerShape(12.dp)) else Modifier)
        .fillMaxWidth()
        .aspectRatio(ratio)
        .attachmentClicks(v.onOpen, "Смотреть", remember(v) { { v.actions } })
    // The video is drawn to fill the ratio frame.
    Box(frame, contentAlignment = Alignment.TopStart) { v.draw(Modifier.fillMaxSize()) }
}

/** Строка под файлом: «3.2 МБ PDF», у сохранённого ещё « · Сохранено». */
fun fileSizeLine(f: BubbleFile): String {
    // A caller's detail replaces the computed text; otherwise the size label is followed by the
    // extension in upper case when it is 1–5 letters or digits: "report.pdf" adds " PDF", "notes"
    // adds nothing, and "data.backup12" is too long to add anything.
    val what = f.detail ?: (PeopleFiles.sizeLabel(f.size) + f.name.substringAfterLast('.', "").takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }?.let { " " + it.uppercase() }.orEmpty())
    return what + if (f.saved) " · Сохранено" else ""
}

// FileRow draws one file attachment inside a chat bubble: a save or download
// button, the file name, its size line, a saved mark, and an optional trailing slot.

@Composable
private fun FileRow(
    f: BubbleFile,
    mine: Boolean,
    ink: Color,
    meta: @Composable (() -> Unit)?,
    last: Boolean,
) {
    Box {
        // A missing file can't be opened; its actions stay reachable.
        val onOpen = if (f.missing) null else f.onOpen
        // Remembered per file so the long-press actions lambda stays the same across
        // recompositions.
        val actions = remember(f) { { f.actions } }
        // The whole row is one click target, separate from the save tap on the round button.
        val clicks = Modifier.fillMaxWidth().attachmentClicks(onOpen, actions = actions)
        // Same padding as the player rows, so file, voice and audio rows line up.
        Row(
            clicks.padding(start = 10.dp, end = PadH, top = 10.dp, bottom = if (last) PadBottom else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is tappable only for a file that can be saved, is not saved yet and is
            // not busy.
            BubbleRoundButton(
                mine,
                ink,
                // Saving is its own tap on the round button, apart from opening the row.
                if (f.onSave != null && !f.saved && !f.busy) {
                    Modifier.clip(CircleShape).clickable(onClick = f.onSave)
                } else {
                    Modifier
                },
            ) { on ->
                when {
                    // While busy, a spinner stands in for the icon.
                    f.busy -> CircularProgressIndicator(Modifier.size(22.dp), color = on, strokeWidth = 2.dp)
                    // A file that can be saved but isn't yet shows a download affordance.
                    f.onSave != null && !f.saved ->
                        Icon(Icons.Rounded.ArrowDownward, contentDescription = "Сохранить", modifier = Modifier.size(24.dp), tint = on)
                    else -> Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null, modifier = Modifier.size(22.dp), tint = on)
                }
            }
            // This 10 dp is counted in FileInset.
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A missing file's name is dimmed like the size line.
                val nameInk = if (f.missing) ink.copy(alpha = 0.72f) else ink
                AppText(
                    f.name,
                    color = nameInk,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The size line and the meta share a row, matching the size + gap + meta term in
                // the width measurement.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This inner row takes the spare width and pushes the meta to the end.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // fill = false lets the text shrink to its content, so the check mark sits
                        // right after it instead of at the far end.
                        AppText(
                            fileSizeLine(f),
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = ink.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        if (f.saved) {
                            Icon(
                                Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.padding(start = 2.dp).size(12.dp),
                                tint = ink.copy(alpha = 0.72f),
                            )
                        }
                    }
                    // Only the last row is handed a meta; other rows pass null.
                    meta?.invoke()
                }
            }
        }
    }
}

@Composable
private fun mediaMessageContentMeta(metaIn: @Composable ((Color) -> Unit), ink: Color) {
    metaIn(ink)
}

@Composable
private fun mediaMessageVideoAttachment(attachment: BubbleAttachment.Video, inset: Boolean) {
    VideoBlock(attachment.value, inset)
}

/**
 * Own bubbles pass their ink to the markdown typography; others pass null.
 */
@Composable
private fun mediaMessageMarkdown(shown: String, mine: Boolean, ink: Color) {
    ChatMarkdown(shown,
        chatMarkdownColors(mine, ink),
        chatMarkdownTypography(if (mine) ink else null),
        Modifier.fillMaxWidth())
}

@Composable
private fun mediaMessageText(text: String, link: Color, ink: Color, style: TextStyle) {
    AppText(rememberBubbleText(text, link), color = ink, style = style)
}

@Composable
private fun mediaMessageVoice(
    v: BubbleVoice,
    mine: Boolean,
    ink: Color,
    m: (@Composable () -> Unit)?,
    last: Boolean,
) {
    VoiceMessageRow(
        v.item,
        v.queue,
        mine,
        ink,
        m,
        v.actions,
        v.enabled,
        PlayerRowPadding(last),
    )
}

@Composable
private fun mediaMessageAudio(
    a: BubbleAudio,
    mine: Boolean,
    ink: Color,
    m: (@Composable () -> Unit)?,
    last: Boolean,
) {
    // The audio row shows the caller's detail when present, otherwise the file size label.
    MusicRow(
        a.item,
        a.queue,
        mine,
        ink,
        a.detail ?: PeopleFiles.sizeLabel(a.size),
        m,
        a.actions,
        a.enabled,
        PlayerRowPadding(last),
    )
}

@Composable
fun MediaMessageBubble(
    mine: Boolean,
    group: BubbleGroup,
    maxWidth: Dp,
    text: String,
    time: String,
    ticks: TickState?,
    actions: List<MessageAction>,
    modifier: Modifier = Modifier,
    replyTo: ReplyRef? = null,
    onOpenReply: ((ReplyRef) -> Unit)? = null,
    photos: BubblePhotos? = null,
    voice: BubbleVoice? = null,
    files: List<BubbleFile> = emptyList(),
    reactions: MessageReactions? = null,
    onAsk: ((String) -> Unit)? = null,
    warning: String? = null,
    calm: Boolean = false,
    onClick: (() -> Unit)? = null,
    forwardedFrom: String? = null,
    attachments: List<BubbleAttachment>? = null,
    author: BubbleAuthor? = null,
) {
    // Explicit attachments win; otherwise they are assembled from photos, voice and files.
    val media = attachments ?: buildList<BubbleAttachment> {
        // Built in a fixed order: photos first, then voice, then files, so photos land in the
        // media blocks and voice and files in the rows.
        photos?.let { add(BubbleAttachment.Photos(it)) }
        voice?.let { add(BubbleAttachment.Voice(it)) }
        files.forEach { add(BubbleAttachment.File(it)) }
    }
    val ink = bubbleInk(mine)
    // The bubble never exceeds either the caller's width or the per-side limit from MessageWidths.
    val allowedWidth = minOf(maxWidth, MessageWidths.bubble(mine))
    // Photos or videos with no text, quote, forward or author are drawn without a bubble surface.
    val photosAlone = media.isNotEmpty() &&
        media.all { it is BubbleAttachment.Photos || it is BubbleAttachment.Video } &&
        text.isBlank() && replyTo == null && forwardedFrom == null && author == null
    val style = MaterialTheme.typography.bodyLarge
    val quoteAccent = if (mine) ink else MaterialTheme.colorScheme.primary
    // Emoji are counted only for a bare text message; any attachment, quote, forward or author
    // keeps the count at zero so the normal body is drawn.
    val emoji = if (forwardedFrom == null && author == null && replyTo == null && media.isEmpty()) {
        MessagePresentation.emojiCount(text)
    } else {
        0
    }
    // Set only when the single attachment is a round; a round among other attachments stays inside
    // a bubble.
    val round = (media.singleOrNull() as? BubbleAttachment.Round)?.value

    // A lone round video without text is shown without a bubble surface.
    if (round != null && text.isBlank()) {
        Column(
            modifier = modifier.fillMaxWidth().bubbleRow(mine),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Passes null where the bubble path passes a MessageBody built from the text.
            MessageMenuArea(actions, Modifier, true, reactions?.pick, onAsk, null) {
                BubbleColumnContent(mine, time, ticks, replyTo, forwardedFrom, author, round, onOpenReply)
            }
            reactions?.let { r ->
                ReactionStrip(
                    r.list,
                    mine,
                    r.agentName,
                    r.pick?.pick,
                    r.fresh,
                    Modifier.bubbleBody(mine).wrapContentWidth(),
                    r.who,
                )
            }
            // A calm warning uses the muted surface colour; otherwise it is drawn in the error
            // colour.
            warning?.let {
                AppText(
                    it,
                    Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        return
    }

    // Wraps the whole row and receives the message text.
    SafeLinkHost(text) {
        Column(
            modifier = modifier.fillMaxWidth().bubbleRow(mine),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The bubble's ink is handed to the body by BubbleSurface, not taken from the outer
            // ink value.
            MessageMenuArea(actions, Modifier, true, reactions?.pick, onAsk, MessageBody(text, onAsk = onAsk)) {
                BubbleSurface(
                    mine = mine,
                    group = group,
                    maxWidth = allowedWidth,
                    bare = photosAlone,
                    onClick = onClick,
                ) { ink ->
                    MediaBubbleBody(
                        mine, text, time, ticks, media, replyTo, forwardedFrom, author,
                        style, quoteAccent, emoji, onOpenReply, onAsk, ink, allowedWidth,
                    )
                }
            }
            reactions?.let { r ->
                ReactionStrip(
                    r.list,
                    mine,
                    r.agentName,
                    r.pick?.pick,
                    r.fresh,
                    Modifier.bubbleBody(mine).wrapContentWidth(),
                    r.who,
                )
            }
            warning?.let {
                AppText(
                    it,
                    Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun BubbleColumnContent(
    mine: Boolean,
    time: String,
    ticks: TickState?,
    replyTo: ReplyRef?,
    forwardedFrom: String?,
    author: BubbleAuthor?,
    round: BubbleRound,
    onOpenReply: ((ReplyRef) -> Unit)?
) {
    Column(
        modifier = Modifier.bubbleBody(mine),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        RoundPlates(
            author = author,
            forwardedFrom = forwardedFrom,
            replyTo = replyTo,
            onOpenReply = onOpenReply
        )
        // The transcription sits to the left of own rounds and to the right of others'.
        round.draw(
            Modifier,
            if (mine) TranscribeAt.Left else TranscribeAt.Right
        )
        // Time and ticks on a dark translucent pill below the round media.
        BubbleMeta(
            time = time,
            ticks = ticks,
            ink = Color.White,
            modifier = Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(horizontal = 7.dp, vertical = 2.dp)
        )
    }
}

// Row for a single file attachment inside a media message.
@Composable
private fun FileAttachmentRow(
    attachment: BubbleAttachment,
    mine: Boolean,
    ink: Color,
    meta: @Composable () -> Unit,
    last: Boolean,
) {
  FileRow((attachment as BubbleAttachment.File).value, mine, ink, meta, last)
}

// First photo of the grid, full width at its own height; tap opens it, long press shows its actions.
@Composable
private fun PhotoGridWideFrame(m: Modifier, p: BubblePhotos) {
  Box(
      m.fillMaxWidth().attachmentClicks(
          remember(p) { { p.onOpen(0) } },
          actions = remember(p) { { p.actions(0) } },
      )
  ) {
    // Drawn with no height constraint, so the photo sets its own height.
    p.draw(0, Modifier.fillMaxWidth())
  }
}

// First photo of the grid, full width with a fixed aspect ratio.
@Composable
private fun PhotoGridRatioFrame(m: Modifier, ratio: Float, p: BubblePhotos) {
  Box(
      m.fillMaxWidth().aspectRatio(ratio).attachmentClicks(
          remember(p) { { p.onOpen(0) } },
          actions = remember(p) { { p.actions(0) } },
      )
  ) {
    // Fills the ratio-sized box set by the caller.
    p.draw(0, Modifier.fillMaxSize())
  }
}

// Content of one visible PhotoGrid cell: the photo with its tap handlers, and on the last
// visible cell a dimmed overlay with the number of photos that are not shown.
@Composable
private fun PhotoGridCell(p: BubblePhotos, i: Int, shown: Int) {
    Box(
        modifier = Modifier.fillMaxSize().attachmentClicks(
            remember(p, i) { { p.onOpen(i) } },
            actions = remember(p, i) { { p.actions(i) } },
        ),
    ) {
        p.draw(i, Modifier.fillMaxSize())
        // Only the last visible tile carries the overlay: with nine photos and six shown, tile
        // index 5 reads "+3".
        if (i == shown - 1 && p.count > shown) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    "+" + (p.count - shown),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/**
 * Per-slot cache of a resolved bootstrap value, or of the linkage error that resolving it failed with.
 */
private class BootstrapLinkageCell internal constructor(
    internal val value: Any?,
    internal val error: LinkageError?
) {
    companion object {
        internal val cells = AtomicReferenceArray<BootstrapLinkageCell>(3)

        @Throws(Throwable::class)
        @JvmStatic
        internal fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown as T
        }

        @JvmStatic
        internal fun constant(bootstrap: MethodHandle?, vararg arguments: Any?): Any? {
            return try {
                if (bootstrap!!.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }

                MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        @JvmStatic
        internal fun site(bootstrap: MethodHandle?, vararg arguments: Any?): Any? {
            return try {
                val callSite = bootstrap!!.invokeWithArguments(*arguments)
                if (callSite !is CallSite) {
                    throw ClassCastException()
                }
                if (callSite.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                callSite
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        @JvmStatic
        internal fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkageCell =
            cells.compareAndSet(cell, null, BootstrapLinkageCell(value, error)).let { cells[cell] }

        @JvmStatic
        internal fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
            }

            var linkageError: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                linkageError = IllegalAccessError(thrown.message)
            }

            if (thrown is NoSuchMethodException) {
                linkageError = NoSuchMethodError(thrown.message)
            }

            if (thrown is NoSuchFieldException) {
                linkageError = NoSuchFieldError(thrown.message)
            }

            linkageError.initCause(if (thrown.cause != null) thrown.cause else thrown)
            return linkageError
        }
    }

    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return value
    }
}

/** The bubble of a media message; a [bare] one (photos or videos alone) draws no surface. */
@Composable
private fun BubbleSurface(
    mine: Boolean,
    group: BubbleGroup,
    maxWidth: Dp,
    bare: Boolean,
    onClick: (() -> Unit)?,
    content: @Composable (Color) -> Unit,
) {
    // A bare bubble is only clipped to the bubble shape, with no surface behind it; the content
    // still gets the side's ink.
    if (bare) {
        Box(Modifier.widthIn(max = maxWidth).clip(BubbleShape(mine, group, false))) { content(bubbleInk(mine)) }
    } else {
        // Blank text and emojiAllowed = false keep MessageBubble from drawing text or emoji of its
        // own; the media body is supplied as content.
        MessageBubble(mine = mine, group = group, text = "", modifier = Modifier.widthIn(max = maxWidth), emojiAllowed = false, onClick = onClick, content = content)
    }
}

/**
 * The inside of a media message: the reply quote, forward and author lines, the media and the text;
 * an emoji-only text is drawn large instead.
 */
@Composable
private fun MediaBubbleBody(
    mine: Boolean,
    text: String,
    time: String,
    ticks: TickState?,
    media: List<BubbleAttachment>,
    replyTo: ReplyRef?,
    forwardedFrom: String?,
    author: BubbleAuthor?,
    style: TextStyle,
    quoteAccent: Color,
    emoji: Int,
    onOpenReply: ((ReplyRef) -> Unit)?,
    onAsk: ((String) -> Unit)?,
    ink: Color,
    maxWidth: Dp,
) {
    // A positive count replaces the whole body with large emoji plus the time and ticks.
    if (emoji > 0) {
        BigEmoji(text, emoji, time, ticks)
        return
    }
    // The reply becomes a quote slot that draws ReplyQuote with the padding modifier
    // MediaMessageContent passes in.
    MediaMessageContent(
        mine = mine,
        maxWidth = maxWidth,
        text = text,
        time = time,
        ticks = ticks,
        ink = ink,
        style = style,
        quote = replyTo?.let { r -> { m -> ReplyQuote(r, ink, quoteAccent, onOpenReply?.let { open -> { open(r) } }, m) } },
        media = media,
        forward = forwardedFrom?.let { forwardLine(it, ink) },
        author = author?.let { authorLine(it, ink) },
    )
}
