package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.cardColor

// Lays out the assistant avatars in a row, each offset along the row,
// with the figure beside them.
@Composable
private fun AiTilesContent(assistants: List<Assistants.Assistant>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Left: a row of the first few assistants as avatars, overlapping.
        Box(Modifier.weight(1f).heightIn(min = 32.dp)) {
            // At most four are drawn; an empty list leaves the box empty. Each steps 20 dp right
            // but is 34 dp wide, so neighbours overlap by 14 dp.
            assistants.take(4).forEachIndexed { i, a ->
                Box(
                    Modifier
                        .offset(x = (i * 20).dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(cardColor()),
                    contentAlignment = Alignment.Center,
                ) {
                    // Centred in the 34 dp circle, this leaves a 2 dp card-colour rim.
                    AssistantAvatar(a.name, a.avatar, 30.dp)
                }
            }
        }
        // Gets the full count, including assistants beyond the four drawn.
        Figure(assistants.size)
    }
}
