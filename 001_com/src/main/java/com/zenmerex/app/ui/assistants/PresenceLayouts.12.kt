package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence

/**
 * Falling snow: deterministic particles on a grid of 3dp cells, seeded by [amount] (0..1),
 * which sets both how many cells hold a particle and how opaque they are.
 */
private fun DrawScope.snow(amount: Float, opening: Boolean = true) {
    val cell = 3.dp.toPx()
    // The seed comes from the amount, so the same amount redraws the same pattern on every frame:
    // 0.5 gives seed 500. Amounts closer than 0.001 share a seed.
    val rnd = kotlin.random.Random((amount * 1000).toInt())
    var y = 0f
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            // Each cell is filled with probability amount. A hit takes a second random draw for
            // alpha, so the order of draws must stay fixed to keep the pattern stable.
            if (rnd.nextFloat() < amount) {
                drawRect(
                    color = Color.White.copy(alpha = rnd.nextFloat() * amount),
                    topLeft = Offset(x, y),
                    size = Size(cell, cell),
                )
            }
            x += cell
        }
        y += cell
    }
    // Near whiteout while opening: a dark wash over the whole area, growing in
    // from amount 0.75 to full at 1.
    if (opening && amount > 0.75f) {
        // At amount 0.875 the wash alpha is (0.875 - 0.75) * 4 = 0.5.
        drawRect(
            color = Color(0xFF0B0E14).copy(alpha = (amount - 0.75f) * 4f),
            topLeft = Offset.Zero, size = size,
        )
    }
}

/** The comm portrait's button rail, shown only when there are buttons and [over] is false. */
@Composable
private fun commPortraitRail(
    faceRail: @Composable (ColumnScope.() -> Unit)?,
    over: Boolean,
    small: Boolean,
) {
    if (faceRail != null && !over) {
        UnitRail(small, faceRail)
    }
}

// ── Presence arrangement ──
/**
 * One face plate: a circular click target carrying the tap and hold actions and the
 * face label, with the presence face drawn over it.
 */
@Composable
private fun presenceArrangementFace(
    hold: PresenceHold?,
    tapLabel: String,
    onTap: () -> Unit,
    reconnectLabel: String,
    onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    assistantName: String,
    assistantAvatar: String,
    skin: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    portraitPack: String?,
    outfit: Outfit?,
    faceSide: Dp,
    faceContent: Dp,
) {
    // The click plate is 2dp wider than the face it carries.
    val plateGuard = 2.dp
    Box(
        modifier = Modifier.size(faceSide + plateGuard),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the label, so the semantics block is rebuilt only when the label changes.
        val labels = remember(faceLabel) {
            val label: SemanticsPropertyReceiver.() -> Unit = { contentDescription = faceLabel }
            label
        }
        // The clip comes before the hold and click modifiers, so their drawing stays inside the
        // circle.
        val plateClicks = Modifier.matchParentSize().clip(CircleShape).presenceHold(hold)
            .then(
                // Without a hold, the long click runs the hold action here.
                if (hold != null)
                    Modifier.combinedClickable(
                        onClickLabel = tapLabel,
                        onClick = onTap,
                    )
                else
                    Modifier.combinedClickable(
                        onClickLabel = tapLabel,
                        onLongClickLabel = reconnectLabel, onLongClick = onHold,
                        onClick = onTap,
                    ),
            )
        // The click box comes first so the face draws above it, while the box still carries the
        // clicks and the label.
        Box(modifier = plateClicks.semantics(properties = labels))
        PresenceFace(
            presence, assistantName, assistantAvatar,
            size = faceSide, emoji = faceContent,
            skinPlayback = skin, motion = motion, visible = visible,
            packId = portraitPack, outfit = outfit,
        )
    }
}

/** The button rail hosting [controls], shown unless the presence has ended. */
@Composable
private fun presenceArrangementRail(
    anchored: Boolean,
    presence: Presence,
    controls: @Composable () -> Unit,
) {
    if (anchored && presence.activity != Presence.Activity.Ended) {
        UnitRail(small = false) {
            controls()
        }
    }
}
