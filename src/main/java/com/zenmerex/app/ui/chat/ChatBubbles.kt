package com.zenmerex.app.ui.chat

import com.zenmerex.app.ui.shell.roundToPx

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.emojiFamily
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import com.zenmerex.app.ui.emoji.rememberEmojiText
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.zenmerex.app.core.model.Reaction
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.graphicsLayer

/**
 * The tail side gets Edge minus this as outer padding and this back as body padding, so both sides
 * total 16 dp (10 + 6 against 16 + 0).
 */
private val BubbleTail = 6.dp
internal val Round = 20.dp
internal val Tight  = 6.dp
internal val TailRise = 14.dp

private val Edge       = 16.dp

private val ChipHeight = 26.dp
private val ChipPad = 8.dp
private val ChipGap = 6.dp
private val ChipEmoji = 15.sp
internal val ChipRadius = ChipHeight / 2

private val MetaGap = 10.dp
private val MetaDrop = 3.dp

/** Место под хвост пузыря: на него сужается внешний зазор ряда. */
val bubbleTail: Dp get() = BubbleTail

/** Внешние боковые поля ряда: со стороны хвоста поле меньше на [BubbleTail]. */
fun Modifier.bubbleRow(mine: Boolean): Modifier =
    padding(
        start = if (mine) Edge else Edge - BubbleTail,
        end = if (mine) Edge - BubbleTail else Edge,
    )

/** Отступ тела пузыря со стороны хвоста. */
fun Modifier.bubbleBody(mine: Boolean): Modifier =
    padding(
        start = if (mine) 0.dp else BubbleTail,
        end = if (mine) BubbleTail else 0.dp,
    )

/**
 * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; it uses
 * the device's default time zone.
 */
fun bubbleClock(atMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

fun viewerWhen(atMs: Long): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

/** Время и, если есть, галочки доставки в углу пузыря. */
@Composable
fun BubbleMeta(
    time: String,
    ticks: TickState?,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AppText(
            text = time,
            color = ink.copy(alpha = 0.72f),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        if (ticks != null) {
            Spacer(Modifier.width(3.dp))
            MessageTicks(
                ticks,
                ink.copy(alpha = if (ticks == TickState.Read) 0.95f else 0.78f),
                Modifier,
                9.5.dp,
                MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Ширина, которую займёт [BubbleMeta]: текст времени плюс место под галочки. */
@Composable
fun rememberMetaWidth(time: String, ticks: TickState?): Dp {
    val density = LocalDensity.current
    // Caches up to four measured text layouts.
    val measurer = rememberTextMeasurer(4)
    val style = MaterialTheme.typography.labelSmall
    // Keyed on density and style too, so a font-scale or theme change re-measures instead of
    // reusing a stale width.
    return remember(time, ticks, style, density) {
        with(density) {
            val textWidth = measurer.measure(time, style).size.width.toDp()
            textWidth + when (ticks) {
                null -> 0.dp
                // Keep these widths in step with BubbleMeta: 3.dp is its Spacer and 9.5.dp the
                // tick size it passes, so Read reserves 3 + 18.05 = 21.05 dp.
                TickState.Read -> 3.dp + 9.5.dp * 1.9f
                TickState.Sent -> 3.dp + 9.5.dp * 1.4f
                else -> 3.dp + 13.dp
            }
        }
    }
}

/** The fill of a reaction chip of someone else: the author's [hue], softened; the theme's muted colour without one. */
internal fun authorBubbleColor(extra: com.zenmerex.app.ui.theme.ExtraColors, hue: Color): Color =
    if (hue.isSpecified) hue.copy(alpha = 0.45f) else extra.muted

/** Имя автора реакции: «вы» / имя агента / имя собеседника. */
private fun authorOf(r: com.zenmerex.app.core.model.Reaction, agentName: String): String = when {
    // Own reactions read as «вы» even when by is "agent".
    r.mine -> "вы"
    r.by == "agent" -> agentName
    else -> r.name ?: "собеседник"
}

/**
 * Строка чипов реакций под пузырём.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BubbleReactions(
    r: MessageReactions,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list, and the measured width is then 0.dp.
    if (r.list.isEmpty()) return
    val accent = if (mine) ink else MaterialTheme.colorScheme.primary
    // На своём пузыре текст на акценте — цвет самого пузыря, на чужом — onPrimary.
    val onAccent = if (mine) bubbleFillColor() else MaterialTheme.colorScheme.onPrimary
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ChipGap),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val chatStyle = LocalChatStyle.current
        val agentName = chatStyle.agentName
        val agentColor = authorBubbleColor(LocalExtraColors.current, LocalExtraColors.current.peach)
        // groupBy keeps first-appearance order, so chips stay in the order the emojis first
        // arrived.
        r.list.groupBy { it.emoji }.forEach { (emoji, who) ->
            val reacted = who.any { it.mine }
            val label = "$emoji, " + who.joinToString(", ") { authorOf(it, agentName) }
            Row(
                modifier = Modifier
                    .background(
                        color = if (reacted) accent else agentColor,
                        shape = RoundedCornerShape(ChipRadius),
                    )
                    .semantics {
                        role = Role.Button
                        contentDescription = label
                        stateDescription = if (reacted) "поставлена" else "нет"
                    }
                    .padding(horizontal = ChipPad, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = AnnotatedString(emoji).withEmojiFont(),
                    fontFamily = emojiFamily,
                    fontSize = ChipEmoji,
                )
                // A single reaction shows only the glyph. The width measurement skips the counter
                // the same way.
                if (who.size > 1) {
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = who.size.toString(),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (reacted) onAccent else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Цвет собственного пузыря: первый из `outColors` стиля, иначе `userBubble` из доп. цветов
 * (если задан), иначе primary.
 */
@Composable
private fun bubbleFillColor(): Color =
    LocalChatStyle.current.look.outColors.firstOrNull()?.let { Color(it) }
        ?: LocalExtraColors.current.userBubble.takeIf { it != Color.Unspecified }
        ?: MaterialTheme.colorScheme.primary

/**
 * Ширина строки чипов реакций: сумма ширин чипов (эмодзи-глиф + счётчик при n > 1 +
 * горизонтальный паддинг + 2.dp) плюс зазоры между чипами.
 */
@Composable
fun rememberReactionsWidth(r: MessageReactions?): Dp {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
    // Grouped by emoji exactly as in BubbleReactions, so there is one measured chip per drawn
    // chip. A null or empty list gives 0.dp.
    val groups = r?.list.orEmpty().groupBy { it.emoji }.map { (e, who) -> e to who.size }
    // Keyed on EmojiCatalogCache.value as well, so the width is measured again once the emoji font
    // data changes. The groups pairs compare by content, so a new but equal reaction list keeps
    // the cached value.
    return remember(groups, labelStyle, density, emojiFamily, EmojiCatalogCache.value) {
        if (groups.isEmpty()) 0.dp
        else with(density) {
            var w = 0.dp
            for ((emoji, n) in groups) {
                val glyph = measurer.measure(
                    AnnotatedString(emoji).withEmojiFont(), TextStyle(fontSize = ChipEmoji)
                ).size.width.toDp()
                // The 3.dp must match the Spacer before the counter in BubbleReactions, or the
                // measured width drifts from the drawn one.
                val count = if (n > 1) 3.dp + measurer.measure(
                    n.toString(), labelStyle
                ).size.width.toDp() else 0.dp
                // Example with two chips, each glyph 16dp wide. With n=1: 8*2 + 16 + 0 + 2 = 34dp.
                // With n=3 and a 7dp counter: 16 + 16 + 3 + 7 + 2 = 44dp. The row adds one 6dp gap,
                // giving 84dp.
                w = w + ChipPad * 2 + glyph + count + 2.dp
            }
            // Only reached with at least one group, so the gap count is never negative.
            w + ChipGap * (groups.size - 1)
        }
    }
}

/**
 * The bubble's last line: reaction badges on the left, the message meta pinned to the right.
 * When the badges outgrow the bubble they fall onto their own row so they never squeeze the meta.
 */
@Composable
fun BubbleFoot(
    reactions: MessageReactions?,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit,
) {
    if (reactions == null || reactions.list.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { meta() }
        return
    }
    val gap = with(LocalDensity.current) { MetaGap.roundToPx() }
    val policy =
        remember(gap) {
            // Meta is measured first and unconstrained, so the badges get only what is left. Index
            // 0 is the badges and index 1 the meta, matching the order in the Layout content.
            MeasurePolicy { measurables, constraints ->
                val metaPlaceable = measurables[1].measure(Constraints())
                val maxW = if (constraints.maxWidth == Constraints.Infinity) null else constraints.maxWidth
                // For example, maxW 300 px, meta 80 px and gap 24 px leave the badges at most 196
                // px. If the meta plus gap exceed the bubble, this clamps to 0.
                val badgesPlaceable = measurables[0].measure(Constraints(maxWidth = if (maxW != null) (maxW - metaPlaceable.width - gap).coerceAtLeast(0) else Constraints.Infinity))
                val fitsInOne = maxW == null || badgesPlaceable.width + gap + metaPlaceable.width <= maxW
                val w = maxW ?: (badgesPlaceable.width + gap + metaPlaceable.width)
                // When both do not fit, the badges take the top row and the meta sits on its own
                // row below, so the heights add.
                val h = if (fitsInOne) maxOf(badgesPlaceable.height, metaPlaceable.height) else badgesPlaceable.height + metaPlaceable.height
                layout(w, h) {
                    // On a shared row the badges are centred vertically, while the meta always
                    // hugs the bottom-right corner.
                    badgesPlaceable.place(0, if (fitsInOne) (h - badgesPlaceable.height) / 2 else 0)
                    metaPlaceable.place(w - metaPlaceable.width, h - metaPlaceable.height)
                }
            }
        }
    Layout(
        modifier = modifier.fillMaxWidth(),
        content = {
            Box(contentAlignment = Alignment.TopStart) { BubbleReactions(reactions, mine, ink) }
            Box(contentAlignment = Alignment.TopStart) { meta() }
        },
        measurePolicy = policy,
    )
}

/**
 * Natural bubble width for a plain-text message, measured with wrapping at [inner].
 * The width is the widest line, or at least the last line plus the meta when the meta
 * fits beside it (only when there are no reactions); otherwise at least the footer
 * (reactions and meta, capped at [inner], or the meta alone). One dp is added on top.
 * Returns null for blank text.
 */
@Composable
internal fun rememberTextFit(
    text: String,
    style: TextStyle,
    inner: Dp,
    metaWidth: Dp,
    reactionsWidth: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    // The bubble renders the message via rememberEmojiText, so measure that same string.
    val shown = rememberEmojiText(AnnotatedString(text))
    return remember(shown, style, inner, metaWidth, reactionsWidth, density) {
        if (text.isBlank()) null
        else {
            // The width is forced to at least one pixel, so an inner width that rounds to zero or
            // below still gives a valid constraint.
            val r = measurer.measure(
                text = shown, style = style,
                constraints = Constraints(maxWidth = density.roundToPx(inner).coerceAtLeast(1)),
            )
            // This takes the widest line's own width, not its right edge. Non-blank text has at
            // least one line, so maxOf never sees an empty range.
            val naturalRight = (0 until r.lineCount).maxOf { r.getLineRight(it) - r.getLineLeft(it) }
            val lastLineRight = r.getLineRight(r.lineCount - 1)
            val canInline = reactionsWidth == 0.dp &&
                lastLineRight + density.toPx(MetaGap) + density.toPx(metaWidth) <= density.toPx(inner)
            // Only the reactions footer is capped at inner; the meta alone is not capped.
            val footprint = when {
                reactionsWidth > 0.dp ->
                    min(density.toPx(inner), density.toPx(reactionsWidth + MetaGap + metaWidth))
                else -> density.toPx(metaWidth)
            }
            // Pixels are rounded up before conversion, so a fractional width never clips the text.
            TextFit(
                width = density.toDp(
                    ceil(
                        max(
                            naturalRight,
                            if (canInline) lastLineRight + density.toPx(MetaGap) + density.toPx(metaWidth)
                            else footprint,
                        ),
                    ).toInt(),
                ) + 1.dp,
                inline = canInline,
            )
        }
    }
}

/**
 * Bubble width for markdown content: the hugged width of its plain text (or the full
 * [inner] width when it has no plain form), at least the footer width [foot], never more
 * than [inner]. The meta never sits inline. Returns null for blank markdown.
 */
@Composable
internal fun rememberMarkdownFit(
    markdown: String,
    style: TextStyle,
    inner: Dp,
    foot: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    // The emoji font and catalog are read here so the cached fit is recomputed when they change.
    val emojiFont = emojiFamily
    val catalog = EmojiCatalogCache.value
    return remember(markdown, style, inner, foot, density, emojiFont, catalog) {
        if (markdown.isBlank()) null
        else {
            val innerPx = density.roundToPx(inner).coerceAtLeast(1)
            val plain = BubbleText.plain(markdown)
            val hugPx = plain?.let {
                BubbleText.hugPx(
                    measurer = measurer,
                    plain = it,
                    style = style,
                    maxPx = innerPx,
                    slackPx = density.roundToPx(2.dp),
                ).coerceAtMost(innerPx)
            } ?: innerPx
            val footPx = density.roundToPx(foot)
            // Both terms are capped at innerPx, so the width never exceeds inner. For example, hug
            // 120, foot 300 and inner 250 give 250.
            TextFit(width = density.toDp(max(hugPx, min(footPx, innerPx))), inline = false)
        }
    }
}

/**
 * A bubble's text with its footer: either [meta] alone, sharing the last text line when [inline]
 * is set, or the reactions row with [meta] beneath the text when there are reactions.
 */
@Composable
fun TextWithMeta(
    text: AnnotatedString,
    style: TextStyle,
    ink: Color,
    inline: Boolean,
    mine: Boolean,
    reactions: MessageReactions?,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit
) {
    val drop = with(LocalDensity.current) { MetaDrop.roundToPx() }
    val hasReactions = reactions?.list?.isNotEmpty() == true
    // The policy captures these three values, so each must be a key or a stale lambda is reused.
    val policy = remember(hasReactions, inline, drop) {
        MeasurePolicy { measurables, constraints ->
            val textP = measurables[0].measure(constraints.copy(minWidth = 0))
            // The available width, when bounded
            val w0 = constraints.maxWidth.takeIf { it != Constraints.Infinity }
            // The reactions row spans the full available width
            val footP = measurables[1].measure(
                if (hasReactions && w0 != null) Constraints(minWidth = w0, maxWidth = w0)
                else Constraints()
            )
            // Unbounded width falls back to the wider child.
            val width = w0 ?: maxOf(textP.width, footP.width)
            val joined = inline && !hasReactions
            // When joined, the footer sits over the last text line and reaches at most drop pixels
            // below it: text 100px, drop 10px, footer 20px gives height 110 and the footer at y =
            // 90.
            val height = if (joined) textP.height + drop else textP.height + footP.height
            layout(width, height) {
                textP.place(0, 0)
                // The reactions row starts at the left edge; a lone meta is right-aligned.
                footP.place(if (hasReactions) 0 else width - footP.width, height - footP.height)
            }
        }
    }
    // Child order is what the policy relies on: measurables[0] is the text and measurables[1] the
    // footer Box.
    Layout(
        {
            MessageText { Text(text, color = ink, style = style) }
            // The Box keeps the footer a single measurable whatever meta emits.
            Box {
                if (hasReactions) {
                    BubbleFoot(reactions, mine, ink, Modifier.padding(top = 6.dp), meta)
                } else {
                    meta()
                }
            }
        },
        modifier = modifier,
        measurePolicy = policy
    )
}

/**
 * [text] linkified in the [link] colour with the emoji font applied, remembered until the
 * text, the colour or the emoji font changes.
 */
@Composable
fun rememberBubbleText(text: String, link: Color): AnnotatedString {
    // Read outside remember so the emoji font is a key, and the text is rebuilt when the font
    // changes.
    val emoji = emojiFamily
    return remember(text, link, emoji) { linkified(text, link).withEmojiFont() }
}

/**
 * [text] with every URL underlined and clickable, in the given [color].
 */
fun linkified(text: String, color: Color): AnnotatedString {
    val spans = SafeLinks.plainLinks(text)

    var at = 0
    return buildAnnotatedString {
        spans.forEach { span ->
            append(text.substring(at, span.start))
            pushLink(
                LinkAnnotation.Url(
                    span.url,
                    TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)),
                ),
            )
            append(span.text)
            pop()
            // Moves past the link's own text, so the next gap starts right after it. For "see a.io
            // now" with a span at 4 reading "a.io", at becomes 8 and the tail is " now". Spans
            // must come in order, not overlap, and match the text at their start, or substring
            // throws or text repeats.
            at = span.start + span.text.length
        }
        // With no links this appends the whole text.
        append(text.substring(at))
    }
}

/**
 * The date pill a chat drops in wherever the day rolls over.
 */
@Composable
fun DayPill(label: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        AppText(
            label,
            Modifier
                .clip(RoundedCornerShape(50)).background(dayFill())
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = dayInk(),
            style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The fill of a center pill: the card colour over a plain wallpaper, otherwise a
 * translucent tint that depends on whether the theme is dark.
 */
@Composable
fun dayFill(): Color {
    val tokens = LocalAppTokens.current; val look = LocalChatStyle.current.look
    // A plain wallpaper wins before the dark check. Null tokens fall to the black tint.
    return when {
        look.wallpaper.isPlain -> cardColor()
        tokens?.dark == true -> tokens.card2.copy(alpha = 0.86f)
        else -> Color.Black.copy(alpha = 0.22f)
    }
}

/** Ink for a center pill, matching [dayFill]. */
@Composable
fun dayInk(): Color {
    val tokens = LocalAppTokens.current; val look = LocalChatStyle.current.look
    return when {
        look.wallpaper.isPlain -> MaterialTheme.colorScheme.onSurfaceVariant
        tokens?.dark == true -> tokens.text
        else -> Color.White
    }
}

// Helpers for the reactions bubble: the author label, the scale and alpha
// graphics layer, and the accessibility description.
private fun bubbleReactionAuthor(r: MessageReactions, re: Reaction): CharSequence =
    authorOf(re, r.agentName)

/**
 * One value drives both axes and the fade, so the bubble keeps its proportions.
 */
private fun applyBubbleScale(scale: Animatable<Float, AnimationVector1D>, layer: GraphicsLayerScope) {
    layer.scaleX = scale.value
    layer.scaleY = scale.value
    // Scale can leave 0..1 mid-animation, but alpha must stay within it: 1.08 scales up yet draws
    // fully opaque.
    layer.alpha = scale.value.coerceIn(0f, 1f)
}

private fun bubbleDescription(emoji: String, who: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "$emoji — $who"
}

/*
 * The reaction chips under a message: one chip per emoji, with its count, its pick action
 * and its accessibility label.
 */
@Composable
private fun FlowRowScope.ReactionChips(r: MessageReactions, accent: Color, onAccent: Color) {
    // groupBy keeps the order in which each emoji first appears, so chips don't reorder as counts
    // change. An empty list draws no chips.
    val grouped = r.list.groupBy { it.emoji }
    grouped.forEach { (emoji, rs) ->
        val mine = rs.any { it.mine }
        // groupBy never yields an empty group, so last() cannot throw.
        val newest = rs.last()
        // A freshly added reaction starts at scale 0 and grows in; settled chips stay at full size.
        val showBump = r.fresh(newest.key)
        // Keyed on the last reaction's key, so another reaction to the same emoji resets the scale
        // and replays the grow-in. Otherwise the chip keeps its current scale.
        val scale = remember(newest.key) { Animatable(if (showBump) 0f else 1f) }
        LaunchedEffect(newest.key) { if (showBump) scale.animateTo(1f) }
        val names = rs.joinToString(", ") { bubbleReactionAuthor(r, it) }
        // With no pick action the chip is shown but not clickable.
        val toggle = r.pick?.pick
        Row(
            modifier = Modifier
                .graphicsLayer { applyBubbleScale(scale, this) }
                .height(ChipHeight)
                .clip(RoundedCornerShape(50))
                .background(if (mine) accent else accent.copy(alpha = 0.16f))
                .then(if (toggle != null) {
                    // Tapping our own reaction removes it, otherwise it adds this emoji.
                    Modifier.clickable(onClickLabel = if (mine) "Убрать реакцию" else "Поставить $emoji") {
                        toggle(if (mine) null else emoji)
                    }
                } else Modifier)
                .semantics { bubbleDescription(emoji, names, this) }
                .padding(horizontal = ChipPad),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(emoji, fontSize = ChipEmoji)
            // A lone reaction shows only the emoji. The count appears from two upward.
            if (rs.size > 1) {
                Spacer(Modifier.width(3.dp))
                // onAccent sits on the solid accent background of our own chip, and accent on the
                // faint tint of others.
                AppText(
                    rs.size.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (mine) onAccent else accent,
                )
            }
        }
    }
}

// Content lambda used by TextWithMeta; draws the message text in the bubble's own colour and style.
@Composable
private fun textWithMetaContent(text: AnnotatedString, ink: Color, style: TextStyle) {
    // No fallback or merging happens here; the caller's ink and style are passed through
    // unchanged.
    AppText(
        text = text,
        color = ink,
        style = style,
    )
}
