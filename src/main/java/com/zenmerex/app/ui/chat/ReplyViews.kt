/*
 * Chat reply widgets: a swipe-right wrapper that fires a reply callback, a hover modifier that
 * registers a row in HoveredMessage, a quoted-message block for bubbles, a composer bar for the
 * selected reply, and a helper that builds the text used to size a bubble. In SwipeToReply the
 * pointer loop writes a pixel offset into one Animatable. The same offset drives drawing: the
 * icon's fade and scale, and the shift of the content. The quote and the bar both show the first
 * line of the excerpt and fall back to "Сообщение" when that line is blank.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Свайп вправо для ответа. Палец тянет содержимое вправо; за ним проявляется иконка
 * ответа. Отпустили дальше [SWIPE_THRESHOLD] — вызывается [onReply], а содержимое
 * возвращается на место. Без [onReply] жеста нет, только само содержимое.
 */
@Composable
fun SwipeToReply(
    onReply: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Without a callback only the modifier and content are kept, so no pointer handler or icon
    // layer is created.
    if (onReply == null) {
        Box(modifier) { content() }
        return
    }
    // Жест живёт дольше одной композиции, поэтому читает свежий onReply через State.
    val reply by rememberUpdatedState(onReply)
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Horizontal offset in pixels, remembered across recompositions. It is written only from
    // coroutines on scope, and read during draw and placement.
    val offset = remember { Animatable(0f) }
    // Touch slop in pixels. A rightward drag must pass it before the gesture is claimed.
    val slop = LocalViewConfiguration.current.touchSlop
    // At density 2 the threshold is 128 px and the limit 192 px.
    val threshold = with(density) { SWIPE_THRESHOLD.toPx() }
    val limit = with(density) { SWIPE_LIMIT.toPx() }

    // The key is Unit, so the gesture loop is not restarted on recomposition, and it calls the
    // latest callback through reply.
    Box(modifier.pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets the swipe start even when a child, such as clickable
            // content, has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            var claimed = false
            var dragX = 0f
            do {
                // The Initial pass sees moves before children and scroll containers, so consuming
                // a claimed drag here keeps them from handling it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only the pointer that went down is followed. If it vanishes from the event, the
                // loop ends as if released.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // Total displacement since the down event, not a per-event delta.
                val dragged = change.position - down.position
                // Захватываем жест, только если он явно пошёл вправо; иначе он достаётся прокрутке.
                if (!claimed && dragged.x > slop && abs(dragged.x) > abs(dragged.y)) {
                    claimed = true
                }
                if (claimed) {
                    change.consume()
                    // Dragging back left of the start gives 0. With a 192 px limit, a 250 px drag
                    // is held at 192.
                    val accepted = dragged.x.coerceIn(0f, limit)
                    dragX = accepted
                    // snapTo suspends, so each move launches its own coroutine to apply the new
                    // value.
                    scope.launch { offset.snapTo(accepted) }
                }
            } while (change.pressed)
            if (claimed) {
                // The decision uses the last accepted drag, not the animated value. With a 128 px
                // threshold, 130 fires reply and 100 does not; in both cases the content animates
                // back to 0.
                if (dragX >= threshold) reply()
                scope.launch { offset.animateTo(0f) }
            }
        }
    }) {
        // The icon reaches full progress at the threshold and stays there up to the limit; 64 px
        // against 128 px gives 0.5.
        val progress = (offset.value / threshold).coerceIn(0f, 1f)
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { swipeGraphicsLayer(progress, this) },
            contentAlignment = Alignment.CenterStart,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.Reply,
                contentDescription = null,
                modifier = Modifier.padding(horizontal = 14.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // Declared after the icon, so the content draws over it and uncovers it as it moves right.
        Box(modifier = Modifier.offset { swipeOffset(offset, this) }) { content() }
    }
}

/**
 * Пока курсор над строкой, она числится в [HoveredMessage] вместе с обработчиком
 * ответа [onReply]. Без [onReply] модификатор возвращается как есть.
 */
@Composable
fun Modifier.hoverReply(onReply: (() -> Unit)?): Modifier {
    // Without a callback no hoverable or HoveredMessage registration is added.
    if (onReply == null) return this
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val reply by rememberUpdatedState(newValue = onReply)
    // Stable identity for this row, passed to both HoveredMessage.enter and exit.
    val key = remember { Any() }
    // При уходе курсора или снятии модификатора строка убирается из HoveredMessage.
    DisposableEffect(hovered) {
        // The effect restarts whenever hovered changes, and the previous run's onDispose calls
        // exit first. The registered lambda calls the latest callback through reply.
        if (hovered) HoveredMessage.enter(key) { reply() } else HoveredMessage.exit(key)
        onDispose { HoveredMessage.exit(key) }
    }
    return hoverable(interactionSource = interactionSource)
}

/**
 * Drag distance at which release fires the reply and the icon is fully shown.
 */
private val SWIPE_THRESHOLD = 64.dp
/**
 * Maximum distance the content can be pulled right.
 */
private val SWIPE_LIMIT = 96.dp

/**
 * Цитата сообщения, на которое отвечают, внутри пузыря; по тапу ([onClick]) показывает
 * исходное. Акцентная левая линейка, автор и первая строка выдержки.
 */
@Composable
fun ReplyQuote(
    ref: ReplyRef,
    ink: Color,
    accent: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The intrinsic minimum height lets the fillMaxHeight accent bar match the text column's
    // height.
    val base = modifier
        .height(IntrinsicSize.Min) // линейка должна тянуться по высоте цитаты
        .clip(RoundedCornerShape(8.dp))
        .background(accent.copy(alpha = 0.14f))
    // The quote is clickable only when onClick is given; the label is announced to accessibility
    // services.
    val clickable = if (onClick != null) base.clickable(onClickLabel = "Показать сообщение", onClick = onClick) else base
    Row(
        modifier = clickable.semantics { replyQuoteDescription(ref, this) },
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(accent)
        )
        Column(
            modifier = Modifier.padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 5.dp),
        ) {
            AppText(
                ref.author,
                fontWeight = FontWeight.SemiBold,
                color = accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
            // Blank excerpts show the placeholder, so the second line is never empty.
            AppText(
                text = Replies.firstLine(ref.excerpt).ifBlank { "Сообщение" },
                color = ink.copy(alpha = .86f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Текст сообщения вместе с цитатой, по которому оценивается ширина пузыря. */
fun withQuoteForWidth(text: String, reply: ReplyRef?): String =
    if (reply == null) text else listOf(text, reply.author, Replies.firstLine(reply.excerpt)).filter(String::isNotBlank).joinToString("\n")

/** Полоса выбранного ответа с кнопкой отмены. */
@Composable
fun ReplyBar(
    ref: ReplyRef,
    onCancel: () -> Unit,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Tints the icon, the separator line and the title.
    val accent = MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min) // линейка тянется по высоте строки
            .padding(start = 10.dp, end = 0.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.Reply, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent)
        Spacer(Modifier.width(10.dp))
        // Padding comes before background, so the painted 2 dp line is 4 dp shorter at top and
        // bottom than the row.
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .background(accent)
        )
        // Weight gives the text the width left between the separator and the close button. The
        // clip comes before clickable so the ripple stays rounded.
        val tappable = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(6.dp))
            .let { m -> if (onClick != null) m.clickable(onClickLabel = "Показать сообщение", onClick = onClick) else m }
        Column(
            modifier = tappable.padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // For one's own message the author's name is replaced by a fixed label.
            AppText(
                if (ref.mine) "Ответ на своё сообщение" else "Ответ на: ${ref.author}",
                fontWeight = FontWeight.SemiBold,
                color = accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
            AppText(
                text = Replies.firstLine(ref.excerpt).ifBlank { "Сообщение" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 44 dp gives the close icon a larger touch target.
        IconButton(onClick = onCancel, modifier = Modifier.size(44.dp)) {
            Icon(Icons.Outlined.Close, contentDescription = "Убрать ответ")
        }
    }
}

/**
 * Fades and grows the icon with progress: at 0.5, alpha is 0.5 and scale is 0.75; at 1, both are
 * 1.
 */
private fun swipeGraphicsLayer(progress: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = progress
    val scale = 0.5f + 0.5f * progress
    graphicsLayer.scaleX = scale
    graphicsLayer.scaleY = scale
}
/**
 * Density is not used. The offset is rounded to whole pixels, so 12.6 becomes 13, with no vertical
 * shift.
 */
@Suppress("UNUSED_PARAMETER")
private fun swipeOffset(offset: Animatable<Float, AnimationVector1D>, density: Density) =
    IntOffset(offset.value.roundToInt(), 0)
/**
 * Screen readers announce the quote by its author; the excerpt is not part of this description.
 */
private fun replyQuoteDescription(ref: ReplyRef, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Ответ на сообщение: ${ref.author}"
}
