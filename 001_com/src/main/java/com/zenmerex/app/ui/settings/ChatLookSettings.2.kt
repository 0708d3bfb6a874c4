package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText

// A single chat message: the text, followed on the same row by a small
// timestamp label aligned to the bottom edge.

@Composable
private fun Message(text: String, ink: Color, modifier: Modifier) {
    // Bottom alignment keeps the timestamp level with the last line when the message wraps.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        // fill = false lets short text keep its own width, while the weight makes long text wrap
        // instead of pushing the timestamp off the row.
        AppText(
            text, color = ink, modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 18.sp),
        )
        // The timestamp reuses the message ink at 60% alpha, so it follows whatever colour the
        // message uses.
        AppText(
            "9:41", color = ink.copy(alpha = 0.60f),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}
