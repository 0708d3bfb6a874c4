package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.NoticeMotion
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * An assistant's face with its [Presence] drawn on it: an activity ring behind
 * the portrait, the portrait dressed in its outfit, and optional corner badges.
 *
 * - **an activity ring** - lit while speaking, pulsing while hearing, a spinner
 *   while thinking or connecting, dashed when muted;
 * - the **attention** badge at the top corner, with its label as the content
 *   description;
 * - a soft **quiet wash** and the Quiet outfit when do-not-disturb is on;
 * - a **screen-share** mark at the top corner when there is no attention badge
 *   and the whole screen is shared.
 */
@Composable
fun PresenceFace(
    presence: Presence,
    name: String,
    avatar: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    face: Dp = size * 0.8f,
    /**
     * A playback to drive the portrait with. Null makes the face remember a
     * playback of its own.
     */
    playback: AvatarPlayback? = null,
    /** Whether the face and its ring animate. */
    motion: Boolean = true,
    /** Whether this face is on screen; off-screen, animation is off too. */
    visible: Boolean = true,
    /** The portrait-pack id this face renders; defaults to the avatar's floating pack. */
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    /** Whether the corner badges draw over the avatar. */
    badges: Boolean = true,
    /** Which outfit to draw over the face. */
    outfit: Outfit? = Outfit.None,
) {
    // Remembered so a face without a caller's playback keeps the same one across recompositions.
    val playback = playback ?: remember { AvatarPlayback() }
    val pose = presence.pose
    val muted = Presence.Mark.MicOff in presence.marks
    val dnd = Presence.Mark.DoNotDisturb in presence.marks
    // While busy or muted the face is kept no larger than 80% of the whole size,
    // leaving room for the ring.
    val pushedIn = presence.busy || muted
    // minOf leaves a face that is already smaller untouched. With size 100dp and face 90dp, busy
    // shrinks it to 80dp. With the default face of 80dp nothing changes.
    val portrait by
        animateDpAsState(
            if (pushedIn) minOf(face, size * 0.8f) else face,
            tween(180, easing = NoticeMotion.easing),
        )

    Box(
        modifier
            .size(size)
            // The whole state as one line for accessibility services.
            .semantics { stateDescription = presence.said() },
        contentAlignment = Alignment.Center,
    ) {
        // The ring animates only when motion is on and the face is visible.
        PresenceRing(presence.activity, muted, size, motion && visible)

        // Do-not-disturb swaps in the Quiet outfit.
        val effectiveOutfit = if (dnd) Outfit.Quiet else outfit ?: Outfit.None
        // The outfit is keyed by the pack id, or by the avatar when there is no pack.
        OutfitLayers(effectiveOutfit, packId ?: avatar, portrait, motion && visible) {
            // The portrait gets motion and visibility as separate flags rather than their
            // conjunction.
            AnimatedAvatarPortrait(
                name,
                avatar,
                portrait,
                playback,
                pose.mood,
                enabled = packId != null,
                motion = motion,
                visible = visible,
                modifier = Modifier.quieted(dnd),
                packId = packId,
                automaticExtra = pose.extra,
            )
        }

        if (badges) {
            // The badge is 30% of size, clamped to 14..22dp. Size 40dp gives 12dp, raised to 14dp;
            // size 100dp gives 30dp, capped at 22dp.
            val badge = (size * 0.3f).coerceIn(14.dp, 22.dp)
            // foot = false, so the face never shows the bottom-corner badge, only the top one.
            PresenceBadges(presence, badge, foot = false)
        }
    }
}

/** The quiet wash: faded and desaturated. */
fun Modifier.quieted(quiet: Boolean): Modifier =
    if (!quiet) this
    else this
        // One alpha pass over the flattened portrait.
        .graphicsLayer {
            alpha = 0.55f
            // Offscreen makes the 0.55 alpha apply once to the flattened result. It also gives the
            // blend modes below a layer of their own, rather than mixing with whatever lies behind
            // the face.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            drawContent()
            // A gray wash with the Saturation blend takes the gray's zero saturation, so at 35%
            // alpha the colours are only partly drained. The rect covers the whole box, including
            // transparent pixels around the portrait.
            drawRect(Color.Gray.copy(alpha = 0.35f), blendMode = BlendMode.Saturation)
            // Keep the result only where the portrait itself is drawn.
            drawIntoCanvas { canvas ->
                val clip = Paint().apply { blendMode = BlendMode.DstIn }
                // On restore this layer is composited with DstIn, which keeps the pixels below
                // only where the layer has alpha. Drawing the portrait again as the mask trims the
                // gray wash back to the portrait's own shape.
                canvas.saveLayer(Rect(Offset.Zero, size), clip)
                drawContent()
                canvas.restore()
            }
        }

/**
 * The activity ring behind the face. Idle or ended and not muted draws nothing;
 * otherwise a filled backing disc is drawn, then:
 *
 * - **muted** - a dashed outline;
 * - **thinking / connecting** - a spinner, or a fixed arc when not animated;
 * - **speaking** - a breathing tinted halo under a solid border;
 * - **hearing** - a pulsing border;
 * - **listening** - a faint, unbroken border.
 */
@Composable
private fun PresenceRing(
    activity: Presence.Activity,
    muted: Boolean,
    size: Dp,
    animate: Boolean = true,
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val bezelFill = MaterialTheme.colorScheme.surfaceContainerHighest
    val carvedOut = activity == Presence.Activity.Idle || activity == Presence.Activity.Ended
    // Idle or Ended draws nothing only when not muted; a muted idle face still gets the backing
    // disc and the dashed ring.
    if (carvedOut && !muted) return

    // The bezel is 96% of size, so for size 100dp the ring sits in a 96dp circle.
    val bezel = size * 0.96f
    // The backing disc comes first so every ring below draws over it.
    Box(Modifier.size(bezel).background(bezelFill, CircleShape))
    val thinking = activity == Presence.Activity.Thinking || activity == Presence.Activity.Connecting
    // Branch order matters: muted is tested first, so it wins over thinking, speaking and the
    // rest.
    when {
        muted ->
            Box(
                Modifier.size(bezel).drawBehind {
                    val stroke = 2.dp.toPx()
                    // Pulling the radius in by half the stroke keeps the whole stroke inside the
                    // bezel's bounds. The dash is 5dp on, 4dp off.
                    drawCircle(
                        color = outline,
                        radius = this.size.minDimension / 2 - stroke / 2,
                        style =
                            Stroke(
                                stroke,
                                pathEffect =
                                    PathEffect.dashPathEffect(
                                        floatArrayOf(
                                            5.dp.toPx(),
                                            4.dp.toPx(),
                                        ),
                                    ),
                            ),
                    )
                },
            )

        thinking ->
            if (animate) {
                CircularProgressIndicator(
                    Modifier.size(bezel),
                    color = primary,
                    strokeWidth = 2.dp,
                )
            } else {
                // Without animation the spinner is shown as a fixed 30% arc.
                CircularProgressIndicator(
                    progress = { 0.3f },
                    modifier = Modifier.size(bezel),
                    color = primary,
                    strokeWidth = 2.dp,
                )
            }

        activity == Presence.Activity.Speaking -> {
            val breath =
                if (animate) {
                    // Scales 1.00 to 1.10 and back, 700ms each way, a 1.4s cycle. At 1.10 the halo
                    // is about 105.6% of size, so it reaches just past the face's box.
                    rememberInfiniteTransition()
                        .animateFloat(
                            initialValue = 1.00f,
                            targetValue = 1.10f,
                            animationSpec =
                                infiniteRepeatable(
                                    animation = tween(700),
                                    repeatMode = RepeatMode.Reverse,
                                ),
                        )
                        .value
                } else {
                    // The midpoint of the breathing range, used when animation is off.
                    1.05f
                }
            val fill = primary.copy(alpha = 0.16f)
            Box(Modifier.size(bezel).scale(breath).background(fill, CircleShape))
            Box(Modifier.size(bezel).border(3.dp, primary, CircleShape))
        }

        activity == Presence.Activity.Hearing -> {
            val pulse =
                if (animate) {
                    // Scales 0.94 to 1.0 and back, 600ms each way. When still, it rests at full
                    // size.
                    rememberInfiniteTransition()
                        .animateFloat(
                            initialValue = 0.94f,
                            targetValue = 1.0f,
                            animationSpec =
                                infiniteRepeatable(
                                    animation = tween(600),
                                    repeatMode = RepeatMode.Reverse,
                                ),
                        )
                        .value
                } else {
                    1.0f
                }
            Box(Modifier.size(bezel).scale(pulse).border(3.dp, primary, CircleShape))
        }

        activity == Presence.Activity.Listening ->
            Box(Modifier.size(bezel).border(2.dp, primary.copy(alpha = 0.55f), CircleShape))
    }
}

/**
 * The face's corner badges: attention (or the screen-share mark when there is
 * none) at the top corner and, when [foot] is set, a state badge at the bottom
 * corner.
 */
@Composable
fun BoxScope.PresenceBadges(
    presence: Presence,
    side: Dp,
    foot: Boolean = true,
) {
    val extra = LocalExtraColors.current
    val scheme = MaterialTheme.colorScheme
    val said = presence.attention?.label
    when (presence.attention) {
        PresenceAttention.New ->
            Badge(Alignment.TopEnd, side, scheme.primary, said = said) {
                // No count is drawn for zero unread. Counts above 99 read "99+", so at most three
                // characters fit the badge.
                if (presence.unread > 0) {
                    AppText(
                        if (presence.unread > 99) "99+" else presence.unread.toString(),
                        color = scheme.onPrimary,
                        fontSize = (side.value * 0.55f).sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }

        PresenceAttention.Question, PresenceAttention.HeldMessage ->
            Badge(Alignment.TopEnd, side, extra.warning, said = said) {
                AppText(
                    "?",
                    color = Color.White,
                    fontSize = (side.value * 0.62f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }

        PresenceAttention.Failure ->
            Badge(Alignment.TopEnd, side, scheme.error, said = said) {
                AppText(
                    "!",
                    color = scheme.onError,
                    fontSize = (side.value * 0.62f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }

        null -> {
            if (Presence.Mark.WholeScreen in presence.marks) {
                // With no attention to show, a shared screen takes the top corner.
                IconBadge(Alignment.TopEnd, side, scheme.primary, scheme.onPrimary, Icons.AutoMirrored.Outlined.ScreenShare)
            }
        }
    }

    // The bottom-corner badge: the first matching state wins.
    val footBadge: Triple<ImageVector, Color, Color>? =
        when {
            // The first match wins: muted comes before sent, speaking, listening or hearing, and
            // do-not-disturb.
            Presence.Mark.MicOff in presence.marks ->
                Triple(Icons.Outlined.MicOff, scheme.inverseSurface, scheme.inverseOnSurface)

            presence.reaction == Presence.Reaction.Sent ->
                Triple(Icons.Outlined.Check, extra.success, Color.White)

            // A speaking assistant shows a stop glyph rather than a mic.
            presence.activity == Presence.Activity.Speaking ->
                Triple(Icons.Outlined.Stop, scheme.primary, scheme.onPrimary)

            presence.activity == Presence.Activity.Listening ||
                presence.activity == Presence.Activity.Hearing ->
                Triple(Icons.Outlined.Mic, scheme.primary, scheme.onPrimary)

            Presence.Mark.DoNotDisturb in presence.marks ->
                Triple(Icons.Outlined.Bedtime, scheme.inverseSurface, scheme.inverseOnSurface)

            else -> null
        }
    if (foot) {
        footBadge?.let { (icon, container, content) ->
            IconBadge(Alignment.BottomEnd, side, container, content, icon)
        }
    }
}

/** A corner badge holding a single icon. */
@Composable
private fun BoxScope.IconBadge(
    align: Alignment,
    side: Dp,
    container: Color,
    content: Color,
    icon: ImageVector,
) {
    Badge(align, side, container) {
        Icon(icon, null, Modifier.size(side * 0.62f), content)
    }
}

/** The small round corner badge; the halo of surface colour around it keeps the
 * glyph legible against the face and the ring. */
@Composable
private fun BoxScope.Badge(
    align: Alignment,
    side: Dp,
    container: Color,
    said: String? = null,
    content: @Composable () -> Unit,
) {
    val pane = MaterialTheme.colorScheme.surface
    Box(
        Modifier
            .align(align)
            .size(side)
            // A labelled badge reads as its label alone.
            .then(if (said != null) Modifier.clearAndSetSemantics { contentDescription = said } else Modifier)
            .drawBehind {
                // The surface-coloured disc reaches 1.5dp past the badge's radius, giving a thin
                // rim outside the coloured circle.
                val halo = 1.5.dp.toPx()
                drawCircle(
                    color = pane,
                    radius = size.minDimension / 2 + halo,
                    center = Offset(size.width / 2, size.height / 2),
                )
            }
            .background(container, CircleShape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * The Russian word for what an assistant is doing right now, or null when it
 * does nothing worth naming.
 */
fun Presence.word(): String? =
    when {
        // A muted mic is named only while the assistant is busy.
        Presence.Mark.MicOff in marks && busy -> "микрофон выключен"
        reaction == Presence.Reaction.Sent -> "отправлено"
        activity == Presence.Activity.Connecting -> "подключается…"
        activity == Presence.Activity.Listening -> "слушает"
        activity == Presence.Activity.Hearing -> "слышит вас"
        activity == Presence.Activity.Thinking -> "думает…"
        activity == Presence.Activity.Speaking -> "говорит"
        Presence.Mark.DoNotDisturb in marks -> "не беспокоить"
        else -> null
    }

/** The state as a capitalised announcement, always present; PresenceFace's
 * stateDescription. */
fun Presence.said(): String =
    when {
        // Same order as word(), with a muted mic named only while busy. Unlike word(), Ended has
        // its own line and the fallback is never null, so a stateDescription is always set.
        Presence.Mark.MicOff in marks && busy -> "Микрофон выключен"
        reaction == Presence.Reaction.Sent -> "Отправлено"
        activity == Presence.Activity.Connecting -> "Подключается"
        activity == Presence.Activity.Listening -> "Слушает"
        activity == Presence.Activity.Hearing -> "Слышит вас"
        activity == Presence.Activity.Thinking -> "Думает"
        activity == Presence.Activity.Speaking -> "Говорит"
        // Ended is only here; word() returns null for it.
        activity == Presence.Activity.Ended -> "Разговор закончен"
        Presence.Mark.DoNotDisturb in marks -> "Не беспокоить"
        else -> "Покой"
    }
