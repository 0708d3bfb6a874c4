package com.zenmerex.app.ui.chat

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
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.movies.FilmBubbleRow
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.video.TranscribeAt

private val PadH = 10.dp

private val PadTop = 6.dp

private val PadBottom = 6.dp

private val MetaGap = 6.dp

private val AnswerPhotoMax = 360.dp

private val AttachWidth = 240.dp

private val FileInset = 56.dp

private val SavedMarkWidth = 44.dp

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
    val visual = media.filter { getOverText(it) }
    // Attachments that getOverText rejects become rows under the text; only File rows feed the
    // width measurement below.
    val rows = media.filterNot { getOverText(it) }
    val files = rows.filterIsInstance<BubbleAttachment.File>().map { it.value }
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    val metaStyle = MaterialTheme.typography.labelSmall

    // extraMeta is reserved even when time is null, so a custom timeMeta still gets room without a
    // time string.
    val metaWidth = (if (time != null) rememberMetaWidth(time, ticks) else 0.dp) + extraMeta
    val badges = reactions?.list?.isNotEmpty() == true
    val reactionsWidth = rememberReactionsWidth(reactions)

    val hasText = text.isNotBlank()
    // When rows follow the text, the last row carries the meta instead, so the text reserves no
    // space for it.
    val textMeta = rows.isEmpty() // meta sits with the text only when no rows follow it

    val photoWidth = if (visual.isNotEmpty()) photoBlockWidth(maxWidth) else null
    // Text wraps inside the bubble's side padding. For example, maxWidth 300dp with no photo gives
    // 280dp. With a photo the text wraps to the photo width unless it is an answer.
    val inner = (if (answer) maxWidth else photoWidth ?: maxWidth) - PadH * 2
    val markdown = hasText && !plain
    val shown = remember(text, markdown, typed) {
        if (markdown && typed) MarkdownInput.forDisplay(text) else text
    }
    val layout = if (markdown) {
        val markdownMeta =
            when {
                !textMeta -> 0.dp
                // Markdown reserves one trailing span for reactions, gap and meta. For example,
                // reactions 60dp and meta 40dp give 60 + 6 + 40 = 106dp.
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

    val quoteLine = quote != null || source != null
    // A quote or source line keeps the bubble at least 140dp wide plus padding, whatever the text
    // measures.
    val quoteWidth = if (quoteLine) 140.dp else 0.dp
    // Forward and author lines are measured together; the bubble takes the widest.
    val bubbleLabelStyle = MaterialTheme.typography.bodyMedium
    val labelWidth = remember(forward, author, bubbleLabelStyle, density) {
        listOfNotNull(forward, author).maxOfOrNull { line ->
            with(density) {
                // The label is one line with an ellipsis, so the extra 1dp of slack over the
                // measured width keeps a line that just fits from being cut.
                measurer.measure(line, bubbleLabelStyle, maxLines = 1).size.width.toDp() + 1.dp
            }
        } ?: 0.dp
    }
    val fileStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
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
    // Any row widens the bubble to at least AttachWidth. Longer file names or size lines can push
    // it wider.
    val attachWidth = maxOf(if (rows.isNotEmpty()) AttachWidth else 0.dp, filesWidth)
    // Only a reactions footer needs this. Without badges the meta fits within the other widths.
    val footWidth = if (badges) reactionsWidth + MetaGap + metaWidth + PadH * 2 else 0.dp
    val rawWidth = maxOf(
        (layout?.width ?: 0.dp) + PadH * 2,
        quoteWidth + PadH * 2,
        labelWidth + PadH * 2,
        attachWidth, metaWidth + PadH * 2, footWidth,
    )
    // A photo block sets the width; an answer may still grow past it for its text.
    val width = when {
        photoWidth == null -> rawWidth
        answer -> maxOf(rawWidth, photoWidth)
        else -> photoWidth
    }.coerceAtMost(maxWidth)
    // For answers, media is capped at AnswerPhotoMax while the text may use the full width.
    val mediaWidth = if (answer) minOf(width, AnswerPhotoMax) else width
    val heading = forward ?: author
    // Inset media leaves a margin because something sits above it or it is narrower than the
    // bubble.
    val inset = quote != null || source != null || heading != null || mediaWidth < width

    val metaIn: @Composable (Color) -> Unit = timeMeta ?: { c ->
        if (time != null) BubbleMeta(time, ticks, c)
    }
    val meta: @Composable () -> Unit = { metaIn(ink) }

    Column(Modifier.width(width)) {
        // Decides whether the author and forward lines keep a 2dp gap before the next block.
        val under = quote != null || source != null || media.isNotEmpty()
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
                maxLines = 1,
                style = bubbleLabelStyle,
            )
        }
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
        visual.forEachIndexed { index, attachment ->
            val gap = when {
                index > 0 -> 2.dp
                // The first media block gets a top gap only when it is inset solely for being
                // narrower than the bubble.
                inset && heading == null && quote == null && source == null -> 6.dp
                else -> 0.dp
            }
            Box(Modifier.width(mediaWidth).padding(top = gap)) {
                when (attachment) {
                    is BubbleAttachment.Photos -> PhotoGrid(attachment.value, inset)
                    is BubbleAttachment.Video -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                        VideoBubble(attachment.value, inset)
                    }
                    is BubbleAttachment.Round -> Box(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        attachment.value.draw(Modifier, TranscribeAt.Inside)
                    }
                    else -> {}
                }
                // The dark scrim keeps the white meta legible over any photo or video.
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

        if (hasText && layout != null) {
            val textPad = Modifier.padding(
                start = PadH,
                top = if (heading == null && quote == null && source == null && visual.isEmpty()) PadTop else 4.dp,
                end = PadH,
                bottom = if (textMeta) PadBottom else 0.dp,
            )
            val link = if (mine) {
                ink
            } else {
                // Incoming links fall back to the primary color when the theme leaves link
                // unspecified. Own messages reuse the ink color.
                LocalExtraColors.current.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
            }
            if (markdown) {
                Column(textPad) {
                    MessageText {
                        MarkdownBody(shown, mine, ink)
                    }
                    if (textMeta && (time != null || badges)) {
                        BubbleFoot(reactions, mine, ink, Modifier.padding(top = 2.dp), meta)
                    }
                }
            } else if (textMeta) {
                TextWithMeta(
                    rememberBubbleText(text, link), style, ink, layout.inline && time != null, mine, reactions,
                    textPad, meta,
                )
            } else {
                Box(textPad) {
                    MessageText {
                        Text(rememberBubbleText(text, link), color = ink, style = style)
                    }
                }
            }
        }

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
        rows.forEachIndexed { index, attachment ->
            val last = index == rows.lastIndex
            val m = if (last) rowMeta else null
            when (attachment) {
                is BubbleAttachment.Voice -> attachment.value.let { v ->
                    AttachmentOwnMenu(ownMenu(v.actions)) {
                        VoiceBubbleRow(v, mine, ink, m, last)
                    }
                }
                is BubbleAttachment.Audio -> attachment.value.let { a ->
                    AttachmentOwnMenu(ownMenu(a.actions)) {
                        AudioBubbleRow(a, mine, ink, m, last)
                    }
                }
                is BubbleAttachment.File -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                    FileBubbleRow(attachment.value, mine, ink, m, last)
                }
                is BubbleAttachment.Film -> FilmBubbleRow(attachment.link, ink, m, last)
                else -> {}
            }
        }

        // The footer goes here when the text block did not already draw it, that is, with no text
        // or with rows after the text.
        if (badges && (!hasText || !textMeta)) {
            BubbleFoot(
                reactions, mine, ink,
                Modifier.padding(horizontal = PadH, vertical = PadBottom),
                meta,
            )
        } else if (!hasText && media.isEmpty() && time != null) {
            Box(Modifier.align(Alignment.End).padding(horizontal = PadH, vertical = PadBottom)) {
                meta()
            }
        }
    }
}
