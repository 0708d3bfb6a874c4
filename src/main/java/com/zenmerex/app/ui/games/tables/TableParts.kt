/*
 * Draws the shared pieces of a card table in Compose: the felt shell, seat faces with a turn ring,
 * fans of card backs, speech bubbles, status pills, emoji pops, empty card places and a room scene
 * for previews. Every placement goes through the at and around modifiers, so callers work only in
 * stage coordinates and never in dp. feltOf is the one place a felt is chosen, and both TableShell
 * and drawRoom use it, so the live table and the preview room pick the same felt for the same
 * style and theme. LocalSeatState lets a parent supply each assistant seat's state without passing
 * it through parameters; by default it reports nothing for every seat.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.people.PersonAvatar
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Drawing pieces shared by the card tables. Positions are stage units (see [Stage]), measured
// from the stage's top-left corner.

/** Places the element's top-left corner at ([x], [y]). */
fun Modifier.at(s: Stage, x: Float, y: Float): Modifier = offset(s.d(x), s.d(y))

/** Sizes the element [w] × [h] and centres it on ([cx], [cy]). */
fun Modifier.around(s: Stage, cx: Float, cy: Float, w: Float, h: Float): Modifier =
    offset(s.d(cx - w / 2), s.d(cy - h / 2)).size(s.d(w), s.d(h))

/** [v] dp in pixels at [density]. */
fun dp(v: Float, density: Density): Float = with(density) { v.dp.toPx() }

/** Text ink of the current theme at [alpha]. */
@Composable
fun textOf(alpha: Float): Color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)

/** What an assistant seat is doing, by seat index; null where nothing is to be shown. */
val LocalSeatState = compositionLocalOf<(Int) -> SeatState?> { { null } }

/** The line a seat says now: its bubble while it lasts. */
fun seatLine(v: TableView, i: Int, now: Long): TableItem.Say? = v.bubbleOf(i, now)

/** The felt of a table: [felt] when chosen, else the style's own. */
private fun feltOf(style: TableStyle, dark: Boolean, felt: Felt?): Felt = felt ?: when (style) {
    // A chosen felt always wins. Otherwise only Casino depends on the theme: feltOf(Casino, dark =
    // true, null) gives Felt.Dark, while Modern and Lamp ignore dark.
    TableStyle.Casino -> if (dark) Felt.Dark else Felt.Green
    TableStyle.Modern -> Felt.Graphite
    TableStyle.Lamp -> Felt.Lamp
}

/** The table itself: the lit felt over the whole stage, a lamp's pool of light, and the [logo]. */
@Composable
fun BoxScope.TableShell(s: Stage, style: TableStyle, dark: Boolean, felt: Felt?, logo: String?) {
    val f = feltOf(style, dark, felt)
    // matchParentSize sizes the canvas to the Box without taking part in measuring it, so the felt
    // covers the whole stage without changing the stage's size.
    Canvas(Modifier.matchParentSize()) {
        val r = Rect(Offset.Zero, size)
        feltLight(f, r)
        // Only the Lamp style adds the glow, and it is drawn after feltLight so it lies over the
        // felt.
        if (style == TableStyle.Lamp) glow(Color(0xFFFFE7A8).copy(alpha = 0.22f), r, 0.5f, 0.4f, 0.6f, 0.4f)
    }
    if (logo != null) {
        // The logo box is 300 units wide starting at x = 56, so the centred text sits around x =
        // 206. With a single line allowed, a long logo does not wrap.
        Box(Modifier.at(s, 56f, 300f).width(s.d(300f)), contentAlignment = Alignment.Center) {
            AppText(
                logo, color = Color.White.copy(alpha = 0.16f), fontSize = s.sp(30f),
                fontWeight = FontWeight.ExtraBold, letterSpacing = s.sp(2f), maxLines = 1,
            )
        }
    }
}

/** A small dark pill on the felt with white [text]. */
@Composable
fun FeltChip(s: Stage, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a position given with at or around moves the whole
    // pill, including its clip, ground and padding.
    AppText(
        text,
        modifier.clip(RoundedCornerShape(s.d(13f))).background(Color.Black.copy(alpha = 0.42f))
            .padding(horizontal = s.d(10f), vertical = s.d(4f)),
        color = Color.White, fontSize = s.sp(13f), fontWeight = FontWeight.Bold, maxLines = 1,
    )
}

/** A status pill: [icon] and [text] in [color] on a dark ground. */
@Composable
fun StatusPill(s: Stage, text: String, icon: ImageVector?, color: Color = Color.White) {
    Row(
        Modifier.clip(RoundedCornerShape(s.d(12f))).background(Color(0xFF101014).copy(alpha = 0.72f))
            .padding(horizontal = s.d(9f), vertical = s.d(3f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the pill holds only text. The icon's end padding comes after its 14-unit
        // size, so it shrinks the glyph inside that size rather than widening the row.
        if (icon != null) Icon(icon, null, Modifier.size(s.d(14f)).padding(end = s.d(2f)), color)
        AppText(text, color = color, fontSize = s.sp(12f), fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * One seat's face centred on [face], [size] across: a person's avatar or the assistant's in [mood]
 * and [pose], a gold ring showing the time left of the turn ([turnFrac], null when not its turn),
 * and the name with the count of [cards] under it.
 */
@Composable
fun BoxScope.SeatFace(
    s: Stage,
    style: TableStyle,
    dark: Boolean,
    face: Offset,
    size: Float,
    name: String,
    pack: String,
    human: Boolean,
    cards: Int,
    turnFrac: Float?,
    mood: AssistantAvatars.Mood,
    pose: String?,
    person: String? = null,
    isYou: Boolean = false,
) {
    // around centres a square of side size on face, so the avatar's centre is exactly at face
    // whatever its size.
    Box(Modifier.around(s, face.x, face.y, size, size), contentAlignment = Alignment.Center) {
        // A person's avatar is keyed by person when given, else by name. For an assistant, an
        // empty pack becomes null.
        if (human) PersonAvatar(name, person ?: name, s.d(size))
        else AssistantAvatar(name, pack.ifEmpty { null }, s.d(size), mood = mood, pose = pose)
        // The ring is drawn only while turnFrac is non-null, that is, during this seat's turn.
        if (turnFrac != null) Canvas(Modifier.size(s.d(size + 8f))) {
            val w = 3.dp.toPx() * s.k
            drawCircle(Color.White.copy(alpha = 0.18f), style = Stroke(w))
            // The arc starts at the top (−90°) and sweeps clockwise in proportion to turnFrac,
            // clamped to 0..1. For example, 0.25 draws a quarter ring from 12 to 3 o'clock, and
            // values outside the range draw an empty or a full ring.
            drawArc(Color(0xFFF2C14E), -90f, 360f * turnFrac.coerceIn(0f, 1f), false, style = Stroke(w, cap = StrokeCap.Round))
        }
    }
    // The name plate is darker on the Lamp table or in the dark theme.
    val plate = if (style == TableStyle.Lamp || dark) Color.Black.copy(alpha = 0.5f) else Color.Black.copy(alpha = 0.36f)
    // The box is 120 units wide and starts 60 left of the face's centre, so the name centres under
    // the face, 4 units below the avatar's bottom edge at face.y + size / 2.
    Box(Modifier.at(s, face.x - 60f, face.y + size / 2 + 4f).width(s.d(120f)), contentAlignment = Alignment.TopCenter) {
        // Your own seat gets a suffix in place of a card count. Other seats show the count only
        // when it is above zero, as in "name · 5".
        AppText(
            if (isYou) "$name · вы" else if (cards > 0) "$name · $cards" else name,
            Modifier.clip(RoundedCornerShape(s.d(9f))).background(plate).padding(horizontal = s.d(7f), vertical = s.d(1.5f)),
            color = Color.White, fontSize = s.sp(12f), fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A fan of [count] card backs of [deck] (at most seven drawn), centred on ([x], [y]), each [w]
 * wide, spread [step] apart along [angle] degrees.
 */
@Composable
fun BackFan(s: Stage, x: Float, y: Float, w: Float, count: Int, deck: DeckArt, angle: Float = 0f, step: Float = 7f) {
    // At most seven backs are drawn whatever count is. A zero or negative count draws nothing,
    // because the range is then empty.
    val n = min(count, 7)
    val a = Math.toRadians(angle.toDouble())
    for (k in 0 until n) {
        // t centres each card's index on the fan: for n = 4 it runs −1.5, −0.5, 0.5, 1.5, so the
        // cards sit symmetrically around (x, y).
        val t = k - (n - 1) / 2f
        // Each card moves t·step along angle and tilts 5° more per step. With angle 0 and step 7,
        // the outer cards of a four-card fan sit 10.5 units from the centre and lean ±7.5°, and
        // every card is 1.4 times as tall as it is wide.
        TableCard(
            CardFace.Back(deck), s.d(w),
            Modifier.around(s, x + t * step * cos(a).toFloat(), y + t * step * sin(a).toFloat(), w, w * 1.4f)
                .graphicsLayer { rotationZ = angle + t * 5f },
        )
    }
}

/** A speech bubble under a seat; [right] hangs it from its right edge at [at]. */
@Composable
fun SeatBubble(s: Stage, text: String, at: Offset, right: Boolean, dark: Boolean) {
    val w = 170f
    // When right is set, the 170-unit box ends at at.x and its content hangs from the TopEnd, so a
    // short bubble stays against that edge. Otherwise the box starts at at.x.
    Box(Modifier.at(s, if (right) at.x - w else at.x, at.y).width(s.d(w)), contentAlignment = if (right) Alignment.TopEnd else Alignment.TopStart) {
        // widthIn caps the bubble at the box width and lets short lines stay narrow. Text past
        // three lines ends in an ellipsis.
        AppText(
            text,
            Modifier.widthIn(max = s.d(w)).clip(RoundedCornerShape(s.d(14f)))
                .background(if (dark) Color(0xFF2B2A30) else Color.White)
                .padding(horizontal = s.d(10f), vertical = s.d(6f)),
            color = if (dark) Color.White else Color(0xFF1B1B1F), fontSize = s.sp(13f), maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** An emoji line popping out beside a seat, centred on [at]. */
@Composable
fun EmojiPop(s: Stage, say: TableItem.Say, at: Offset) {
    // Keyed on say.at, so a new line from the same seat restarts the pop from scale 0, while
    // recomposing with the same line keeps the animation's progress.
    val pop = remember(say.at) { Animatable(0f) }
    LaunchedEffect(say.at) { animateEmojiPop(pop) }
    // The scale is read inside the graphicsLayer block, so each animation frame changes only the
    // layer and does not relayout the box.
    Box(Modifier.around(s, at.x, at.y, 44f, 44f).graphicsLayer { scaleX = pop.value; scaleY = pop.value }, contentAlignment = Alignment.Center) {
        AppText(say.text, fontSize = s.sp(30f), textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** What an assistant's seat is doing, shown where its bubble goes. */
@Composable
fun SeatStateAt(s: Stage, state: SeatState, at: Offset, right: Boolean) {
    // The when is used as a value and has no else branch, so a new SeatState will not compile
    // until it is given a label and an icon here.
    val (text, icon) = when (state) {
        SeatState.Thinking -> "думает…" to Icons.Outlined.MoreHoriz
        SeatState.Long -> "думает долго" to Icons.Outlined.HourglassBottom
        SeatState.NoMove -> "не ходит" to Icons.Outlined.Block
        SeatState.Away -> "не в сети" to Icons.Outlined.CloudOff
    }
    val w = 130f
    // Anchored like SeatBubble but 130 units wide, so a state and a bubble at the same point line
    // up on the same edge.
    Box(Modifier.at(s, if (right) at.x - w else at.x, at.y).width(s.d(w)), contentAlignment = if (right) Alignment.TopEnd else Alignment.TopStart) {
        StatusPill(s, text, icon, Color.White.copy(alpha = 0.85f))
    }
}

/** An empty card place [w] wide with its top-left corner at ([x], [y]). */
@Composable
fun EmptySlot(s: Stage, x: Float, y: Float, w: Float) {
    // A card place has the same 1.4 height-to-width ratio as the backs in BackFan, and the
    // outline's sizes are derived from the width.
    Box(Modifier.at(s, x, y).size(s.d(w), s.d(w * 1.4f)).dashed(Color.White.copy(alpha = 0.22f), s.d(w * 0.1f), s.d(1.5f)))
}

/** A dark plate centred on ([cx], [cy]) holding [content]. */
@Composable
fun MiddlePlate(s: Stage, cx: Float, cy: Float, content: @Composable () -> Unit) {
    val w = 300f
    // The box starts at cx − 150, so the plate centres horizontally on cx and hangs down from cy,
    // growing downward with its content.
    Box(Modifier.at(s, cx - w / 2, cy).width(s.d(w)), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.clip(RoundedCornerShape(s.d(18f))).background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = s.d(16f), vertical = s.d(12f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/**
 * A seat's face as a plain disc: a person's avatar (by [person] or [invited], else the name), or an
 * assistant's picture [avatar].
 */
@Composable
fun SeatFaceDisc(name: String, avatar: String?, human: Boolean, size: Dp, person: String? = null, invited: String? = null) {
    // The person key falls back from person to invited to name. For example, a seat with no person
    // but with invited set uses invited.
    if (human) PersonAvatar(name, person ?: invited ?: name, size)
    else AssistantAvatar(name, avatar, size)
}

/** A table scene for previews: the room's wall, and from [top] down the table with its felt. */
fun DrawScope.drawRoom(style: TableStyle, dark: Boolean, felt: Felt?, top: Dp) {
    // The whole canvas is first filled with the style's wall colour; the table then covers
    // everything from top down.
    drawRect(
        when (style) {
            TableStyle.Casino -> if (dark) Color(0xFF101214) else Color(0xFF23262B)
            TableStyle.Modern -> Color(0xFF1B1D21)
            TableStyle.Lamp -> Color(0xFF2E2118)
        },
    )
    val t = top.toPx()
    // The lamp's table has a wooden rim; the others a dark one.
    val rim = if (style == TableStyle.Lamp) Color(0xFF6B4326) else Color(0xFF0B0C0E)
    val edge = 4.dp.toPx()
    // The rim fills from top to the bottom edge with rounded corners. The felt rectangle below is
    // inset by edge on all four sides of the rim, so at density 1 on a 400 × 300 px canvas with
    // top at 100 px, r is (4, 104, 396, 296).
    drawRoundRect(rim, Offset(0f, t), Size(size.width, size.height - t), CornerRadius(edge * 3))
    val r = Rect(edge, t + edge, size.width - edge, size.height - edge)
    // clipRect limits whatever feltLight draws to the inset rectangle, so the rim stays visible
    // around it.
    clipRect(r.left, r.top, r.right, r.bottom) { feltLight(feltOf(style, dark, felt), r) }
    // The glow is drawn outside the clip block, so it is not limited to the felt rectangle.
    if (style == TableStyle.Lamp) glow(Color(0xFFFFE7A8).copy(alpha = 0.22f), r, 0.5f, 0.35f, 0.6f, 0.5f)
}
