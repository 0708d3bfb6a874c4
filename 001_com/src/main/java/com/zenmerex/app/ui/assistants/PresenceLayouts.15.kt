package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.floatingGlass

/** A floating glass column that stacks the unit's parts, tighter when small. */
@Composable
private fun UnitRail(small: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // small trims both the outer padding (5dp to 4dp) and the gap between parts (6dp to 4dp).
    Column(
        Modifier
            .floatingGlass(RoundedCornerShape(26.dp))
            .padding(if (small) 4.dp else 5.dp),
        verticalArrangement = Arrangement.spacedBy(if (small) 4.dp else 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
fun PresenceLooked(look: PresenceLook, content: @Composable () -> Unit) {
    // Only the look's scale is used here.
    PresenceScaled(look.scale, content)
}

@Composable
fun PresenceArrangement(
    hold: PresenceHold,
    tapLabel: String,
    onTap: () -> Unit,
    holdLabel: String,
    onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    name: String,
    avatar: String,
    playback: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    packId: String,
    outfit: Outfit,
    look: PresenceLook,
    small: Boolean,
    framed: Boolean,
    railWidth: Dp,
    controls: @Composable () -> Unit,
) {
    // The same face is drawn in every placement; only its carrier differs.
    @Composable
    fun Face(faceSize: Dp, figureSize: Dp) {
        AssistantFace(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name,
            avatar, playback, motion, visible, packId, outfit, faceSize, figureSize)
    }

    // Framing only wraps the face in a RoundFrame keyed to presence. Face and figure stay 72dp and
    // 66dp either way, so toggling it never resizes the face.
    if (!framed) {
        UnitRail(small) {
            PresenceLooked(look) { Face(72.dp, 66.dp) }
        }
    } else {
        UnitRail(small) {
            // The frame sits inside PresenceLooked, so look.scale scales frame and face together.
            PresenceLooked(look) { RoundFrame(presence) { Face(72.dp, 66.dp) } }
        }
    }

    // The controls portrait follows the rail whether or not it is framed, and gets railWidth.
    CommPortrait(railWidth) { controls() }
}
