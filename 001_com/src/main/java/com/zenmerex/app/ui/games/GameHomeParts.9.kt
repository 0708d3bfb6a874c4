package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.games.tables.textOf
import kotlinx.serialization.json.JsonObject

// Body of the home going card: the thumbnail, the title and status lines, and the lobby cancel button.
@Composable
private fun HomeGoingCardContent(
    g: Going,
    settings: JsonObject?,
    w: GoingWords,
    onCancel: (() -> Unit)?,
) {
    Column(modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 12.dp)) {
        // The thumbnail spans the card width at a fixed 92.dp height.
        GoingThumb(g, settings, Modifier.fillMaxWidth().height(92.dp))
        // The 2.dp start inset matches the status chip and the cancel button, so all three line up
        // under the thumbnail.
        Row(modifier = Modifier.padding(start = 2.dp, top = 9.dp, end = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            w.face(26.dp)
            Column {
                // The title and who-lines are each held to one line with an ellipsis, so long
                // names cannot push the status chip down.
                AppText(w.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(w.who, color = textOf(0.5f), fontSize = 12.5.sp, lineHeight = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        GameChip(w.status, w.tone, Modifier.padding(start = 2.dp, top = 8.dp))
        // Only the host of a still-open table that is waiting for players may cancel it.
        val lobby = (g as? Going.Table)?.v?.takeIf { it.waiting && it.isHost && !it.table.closed }
        // The button appears only when the caller passes onCancel and the lobby check holds, so a
        // null callback hides it even from the host.
        if (onCancel != null && lobby != null) {
            AppText(
                "Отменить стол",
                modifier = Modifier.padding(start = 2.dp, top = 6.dp).clip(RoundedCornerShape(8.dp))
                    .tapClickable(semantics = "Отменить стол", onClick = onCancel),
                color = MaterialTheme.colorScheme.primary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
