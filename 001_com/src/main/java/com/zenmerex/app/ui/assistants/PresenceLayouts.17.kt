package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Pose
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceCall

/**
 * Body of the arrangement: the controls and face, anchored at the corner. The corner
 * goes first unless the layout is vertical with the buttons placed after.
 */
@Composable
private fun PresenceArrangementBody(
    vertical: Boolean,
    buttonsBefore: Boolean,
    controls: @Composable () -> Unit,
    hold: PresenceHold,
    tapLabel: String,
    onTap: () -> Unit,
    holdLabel: String,
    onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    name: String,
    avatar: String?,
    playback: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    packId: String?,
    outfit: Outfit,
    corner: @Composable () -> Unit,
) = PresenceArrangementAtCorner(
    corner = corner,
    start = !vertical || buttonsBefore,
) {
    // Arguments are passed by position, so their order must match the parameters of
    // PresenceArrangementControls. Several neighbours share a type (the String labels, the tap and
    // hold lambdas), so a swap would still compile.
    PresenceArrangementControls(
        vertical ,
        controls,
        hold,
        tapLabel,
        onTap,
        holdLabel,
        onHold,
        faceLabel,
        presence,
        name,
        avatar,
        playback,
        motion,
        visible,
        packId,
        outfit,
    )
}

private fun Modifier.presenceWaitingSemantics(name: String): Modifier =
    semantics { contentDescription = "$name ждёт" }

/**
 * Ring around the face: primary for the live one, a dimmed text colour for
 * the others; the live ring is 2 dp wide, the idle one 1 dp. The content is
 * drawn on top of the ring.
 */
private fun ContentDrawScope.RoundFrameDraw(
    live: Boolean,
    scheme: androidx.compose.material3.ColorScheme,
    tokens: com.zenmerex.app.ui.theme.AppTokens?,
) {
    // With the default radius (half the smaller side) and centre, the stroke straddles the bounds
    // edge, so half its width falls outside: 1 dp of the 2 dp live ring, 0.5 dp of the idle one.
    drawCircle(
        color =
            if (live) scheme.primary
            else (tokens?.text50 ?: scheme.onSurfaceVariant).copy(alpha = 0.30f),
        style = Stroke(if (live) 2.dp.toPx() else 1.dp.toPx()),
    )
    drawContent()
}

/**
 * The card is always 104 dp wider than the face side, so a 56 dp side gives a 160 dp card.
 */
@Composable
private fun PresenceIncomingCallContent(
    name: String,
    call: PresenceCall,
    onAnswer: () -> Unit,
    onLater: () -> Unit,
    side: Dp,
) = PresenceLineCard(
    PresenceLine(
        name = name,
        text = call.reason,
        buttons =
            listOf(
                "Ответить" to onAnswer,
                "Позже" to onLater,
            ),
    ),
    width = side + 104.dp,
)

/**
 * Any non-null packId both styles the portrait and turns on reduced effects; a null packId gives
 * full effects and no style.
 */
@Composable
private fun PresenceAvatarInContent(
    pose: Pose,
    packId: String?,
    quiet: Boolean,
    name: String,
    avatar: String?,
    size: Dp,
    timeline: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
) = AnimatedAvatarPortrait(
    name = name,
    avatarUrl = avatar,
    size = size,
    timeline = timeline,
    mood = pose.mood,
    reducedEffects = packId != null,
    motion = motion,
    presenceVisible = visible,
    // Dims the face when it is quiet.
    modifier = Modifier.quieted(quiet),
    style = packId,
    extra = pose.extra,
)

private fun Modifier.presenceArrangementSemantics(faceLabel: String): Modifier =
    semantics { contentDescription = faceLabel }

/**
 * Content of the rail column: just the controls.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.PresenceArrangementRailContent(
    controls: @Composable () -> Unit,
) = controls()
