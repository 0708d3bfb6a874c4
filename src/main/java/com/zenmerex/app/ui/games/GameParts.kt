package com.zenmerex.app.ui.games

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.LocalOnCard
import com.zenmerex.app.ui.pageColor
import com.zenmerex.app.ui.tapClickable

import kotlin.math.abs
import kotlin.math.sin

/**
 * The assistant's face with its play state drawn in around it.
 * [thinking] shrinks the avatar and runs a turning arc around it. [speaking] rings the avatar in the
 * accent color and lets the ring breathe.
 */
@Composable
fun ThinkingFace(
    name: String,
    pack: String?,
    size: Dp,
    thinking: Boolean,
    modifier: Modifier = Modifier,
    mood: AssistantAvatars.Mood? = AssistantAvatars.Mood.Neutral,
    pose: String? = null,
    speaking: Boolean = false,
) {
    val accent = MaterialTheme.colorScheme.primary
    // With reduced motion the ring holds still at a middle breath.
    val still = reduceMotion()
    // Stays at 0.5f when still or not speaking; the transition is only created while it animates.
    val breath =
        if (speaking && !still) {
            val t = rememberInfiniteTransition(label = "voice")
            t.animateFloat(
                0f,
                1f,
                infiniteRepeatable(tween(520, easing = LinearEasing), RepeatMode.Reverse),
                label = "breath",
            ).value
        } else {
            0.5f
        }
    Box(
        modifier.size(size).drawBehind {
            if (speaking) {
                // The rings are drawn past the Box bounds, since drawBehind doesn't clip. At size
                // 48dp: r = 24dp, stroke = 2dp, ring radius 26 to 27.5dp (inner edge 1dp off the
                // avatar), halo radius 32 to 35dp.
                val r = this.size.minDimension / 2
                val stroke = 2.dp.toPx()
                // an accent ring just outside the avatar…
                drawCircle(
                    color = accent.copy(alpha = 0.55f),
                    radius = r + 1.dp.toPx() + stroke / 2 + breath * 1.5f.dp.toPx(),
                    style = Stroke(width = stroke),
                )
                // …and a wider, fainter breathing halo beyond it.
                drawCircle(
                    color = accent.copy(alpha = 0.22f),
                    radius = r + 7.dp.toPx() + stroke / 2 + breath * 3.dp.toPx(),
                    style = Stroke(width = stroke),
                )
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        // While thinking, the avatar drops to 84% so the arc fits in the freed margin. At 50dp the
        // avatar is 42dp, leaving 4dp per side; the 3dp stroke hugs the edge with a 1dp gap.
        AssistantAvatar(name, pack, if (thinking) size * 0.84f else size, mood = mood, pose = pose)
        if (thinking) {
            val t = rememberInfiniteTransition(label = "thinking")
            val turn by
                t.animateFloat(
                    0f,
                    360f,
                    infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
                    label = "arc",
                )
            // Inset by half the stroke on every side so the whole stroke stays inside the canvas.
            Canvas(Modifier.fillMaxSize().semantics { contentDescription = "думает" }) {
                val stroke = this.size.minDimension * 0.06f
                // a faint full track under the turning arc
                drawArc(
                    color = accent.copy(alpha = 0.18f),
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(width = stroke),
                )
                // The arc starts at `turn` degrees and makes a full revolution every 1400ms,
                // restarting without a jump since 0 and 360 are the same angle.
                drawArc(
                    color = accent,
                    startAngle = turn,
                    sweepAngle = 110f,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/** A speech bubble: what the assistant says, with voice bars while [speaking].
 * [onClick] makes the bubble tappable; on a card it takes the page surface, elsewhere the card
 * surface. [center] rounds all corners and centers the text. */
@Composable
fun SayBubble(
    text: String,
    modifier: Modifier = Modifier,
    speaking: Boolean = false,
    onClick: (() -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    center: Boolean = false,
) {
    // On a card the bubble takes the page color so it stands apart from the card underneath.
    val surface = if (LocalOnCard.current) pageColor() else cardColor()
    // The sharper top-start corner points toward the speaker; centered bubbles round all four
    // corners.
    val shape = RoundedCornerShape(topStart = if (center) 18.dp else 6.dp, 18.dp, 18.dp, 18.dp)
    Row(
        modifier
            .clip(shape)
            .background(surface)
            .then(
                if (onClick != null) {
                    // The label names what the tap does: stop playback while speaking, otherwise
                    // repeat.
                    Modifier.tapClickable(
                        label = if (speaking) "Остановить" else "Сказать ещё раз",
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (speaking) {
            VoiceBars(Modifier.padding(end = 8.dp))
        }
        AppText(
            text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            textAlign = if (center) TextAlign.Center else null,
        )
    }
}

/** Four accent-colored equalizer bars that rise and fall while the voice plays. With reduced
 * motion each bar holds at a fixed height. */
@Composable
fun VoiceBars(modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    val still = reduceMotion()
    val t =
        if (still) {
            0.5f
        } else {
            val inf = rememberInfiniteTransition(label = "bars")
            inf.animateFloat(
                    0f,
                    1f,
                    infiniteRepeatable(tween(900, easing = LinearEasing)),
                    label = "bar",
                )
                .value
        }
    Canvas(modifier.size(18.dp, 14.dp).semantics { contentDescription = "звучит" }) {
        // Four bars and three equal gaps make seven bar-widths across; at 18dp each bar is about
        // 2.57dp.
        val barW = size.width / 7f
        repeat(4) { i ->
            // each bar on its own phase so they don't move in lockstep
            val phase = (t + i * 0.27f) % 1f
            // Height runs from 35% to 100% of the canvas, peaking at phase 0.5.
            val amp =
                if (still) 0.6f
                else (0.35f + 0.65f * abs(sin(phase * Math.PI.toFloat())))
            val h = size.height * amp
            // Bars sit at 0, 2, 4 and 6 bar-widths, so the last one ends flush with the right
            // edge.
            val x = i * (barW * 2)
            // Centers each bar vertically, so bars grow up and down together.
            val y = (size.height - h) / 2
            drawRoundRect(
                color = accent,
                topLeft = Offset(x, y),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2),
            )
        }
    }
}

/** Three dots stepping in light, on the same surface as a speech bubble. */
@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "dots")
    // Each 400ms slice of the 1200ms cycle lights one dot; step.toInt() is 0, 1 or 2, and 3 only
    // at the cycle's end.
    val step by
        t.animateFloat(
            0f,
            3f,
            infiniteRepeatable(tween(1200, easing = LinearEasing)),
            label = "dot",
        )
    val surface = if (LocalOnCard.current) pageColor() else cardColor()
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(3) { i ->
            Box(
                Modifier.size(6.dp)
                    .alpha(if (step.toInt() == i) 1f else 0.35f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurfaceVariant)
            )
        }
    }
}

/**
 * A chess move in SAN spelled out as Russian words, for speech and screen readers:
 * pieces by name, captures, promotion, and check or mate at the end.
 */
fun moveWords(text: String): String {
    // Must be checked before "O-O", which is a prefix of it.
    if (text.startsWith("O-O-O")) return "длинная рокировка" + checkWords(text)
    if (text.startsWith("O-O")) return "рокировка" + checkWords(text)
    // An '=' at index 0, or none at all, means no promotion; eq is then the full length.
    val eq = text.indexOf('=').takeIf { it > 0 } ?: text.length
    // The check and mate glyphs are stripped here and come back as words from checkWords(text).
    val core = text.substring(0, eq).trimEnd('+', '#')
    val first = core.firstOrNull()
    val head =
        if (first != null && first in PIECE_WORDS) "${PIECE_WORDS[first]} ${core.drop(1)}" else core
    val words =
        head.replace("x", " берёт ")
            .replace(":", " бьёт ")
            .replace("-", " на ")
            .replace(Regex(" +"), " ")
            .trim()
    val promo =
        if (eq < text.length) PIECE_WORDS[text.getOrNull(eq + 1)]?.let { ", становится: $it" }.orEmpty()
        else ""
    return words + promo + checkWords(text)
}

/** Check/mate as plain words, for a speaker that would otherwise read the glyphs «+»/«#». */
private fun checkWords(san: String): String =
    when {
        // Reads the last character of the full move, so it still works after a promotion suffix.
        san.endsWith('#') -> ", мат"
        san.endsWith('+') -> ", шах"
        else -> ""
    }

/**
 * A move as shown on screen: a piece move leads with its figurine and shows captures as «:»;
 * a promotion shows the figurine it becomes. Screen readers get [moveWords] instead.
 * [bold] sets the letters in semi-bold.
 */
@Composable
fun MoveText(
    text: String,
    white: Boolean,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    size: Dp = 15.dp,
) {
    // the whole row reads as one spoken move
    val said = moveWords(text)
    Row(
        modifier.semantics(mergeDescendants = true) { contentDescription = said },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val first = text.firstOrNull()
        // The piece branch shows the rest as text, including any trailing '+' or '#'.
        if (first != null && first in FIGURINE && !text.startsWith("O-O")) {
            GamePiece(first, white, size = size, modifier = Modifier.padding(end = 1.dp))
            val rest = text.drop(1).replace("x", ":")
            AppText(
                rest,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (bold) FontWeight.SemiBold else null,
            )
        } else {
            // Pawn moves and castling land here; castling has no '=', so it shows whole.
            val eq = text.indexOf('=').takeIf { it > 0 } ?: text.length
            AppText(
                text.substring(0, eq).replace("x", ":"),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (bold) FontWeight.SemiBold else null,
            )
            if (eq < text.length) { // promotion: "=Q" shows the piece's figurine
                text.getOrNull(eq + 1)?.let {
                    GamePiece(it, white, size = size)
                }
                AppText(
                    text.drop(eq + 2),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (bold) FontWeight.SemiBold else null,
                )
            }
        }
    }
}

/**
 * The player's badge: a round accent tile with up to two initials of the first name,
 * or «Я» when there is no name.
 */
@Composable
fun MeBadge(client: HappierClient, size: Dp) {
    val me by client.me.collectAsState()
    // A missing profile or missing first name gives an empty string and thus «Я».
    val name = me?.firstName?.trim().orEmpty()
    // Takes the first letter of up to two words, e.g. "анна мария" gives "АМ".
    val initials =
        name
            .split(' ')
            .filter(String::isNotBlank)
            .take(2)
            .joinToString("") { it.take(1) }
            .uppercase()
            .ifEmpty { "Я" }
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) { AppText(initials, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.SemiBold) }
}

/**
 * Pawns have no letter in SAN, so a lowercase first character never gets a figurine.
 */
private val FIGURINE = setOf('N', 'B', 'R', 'Q', 'K')

private val PIECE_WORDS =
    mapOf('N' to "конь", 'B' to "слон", 'R' to "ладья", 'Q' to "ферзь", 'K' to "король")
