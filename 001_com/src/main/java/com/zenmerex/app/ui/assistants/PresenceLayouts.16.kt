package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.floatingGlass

// Composable content of the presence arrangement: a glass box that lays out
// the face and the controls in a column when vertical, otherwise in a row.
@Composable
private fun PresenceArrangementController(
    vertical: Boolean,
    controls: @Composable () -> Unit,
    hold: PresenceHold,
    tapLabel: String, onTap: () -> Unit,
    holdLabel: String, onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    name: String,
    avatar: String,
    playback: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    packId: String,
    outfit: Outfit,
) {
    // The glass shape wraps whichever layout is chosen; the inner 5 dp padding keeps content off
    // its 32 dp corners.
    Box(
        modifier = Modifier
            .floatingGlass(shape = RoundedCornerShape(32.dp)),
    ) {
        if (vertical) {
            // Portrait: face on top, controls stacked underneath.
            Column(
                modifier = Modifier.padding(5.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The face is 50 by 40 dp in both orientations, so vertical changes only
                // placement, not face size.
                PresenceArrangement_Kkj_Y8Y_Face(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback, motion, visible, packId, outfit, width = 50.dp, height = 40.dp)
                // Controls follow the face: below it here, to its right in the row.
                controls()
            }
        } else {
            // Landscape: face and controls in a single row, centered vertically.
            Row(
                modifier = Modifier.padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same arguments as the vertical branch; keep both calls in step.
                PresenceArrangement_Kkj_Y8Y_Face(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback, motion, visible, packId, outfit, width = 50.dp, height = 40.dp)
                controls()
            }
        }
    }
}
