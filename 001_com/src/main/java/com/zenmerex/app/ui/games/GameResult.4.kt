package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable

/**
 * A result line: the face and name above the spoken phrase. Tapping reads it aloud;
 * a phrase clipped to three lines shows a hint and expands to its full text.
 */
@Composable
private fun EndWords(
    name: String,
    say: VoiceLine,
    voice: GameVoice,
    ink: Color,
    accent: Color,
    modifier: Modifier,
    face: @Composable () -> Unit,
) {
    // A new phrase — a new cut-off and a collapsed message.
    var whole by remember(say.text) { mutableStateOf(false) }
    // Only ever set to true, so expanding the phrase (which ends the overflow) keeps the toggle
    // and its label. It goes back to false only when say.text changes.
    var cut by remember(say.text) { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ink.copy(alpha = 0.07f))
            .tapClickable(
                label = if (cut) "Показать целиком" else "Прочитать вслух",
            ) {
                voice.say(say)
                // Every tap reads the phrase aloud. Only a clipped phrase also flips between three
                // lines and the full text, so a second tap collapses it again.
                if (cut) whole = !whole
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            face()
            AppText(name, color = ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
        AppText(
            text = say.text,
            color = ink,
            fontSize = 14.5.sp,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (whole) Int.MAX_VALUE else 3,
            // Remember that the three-line clamp clipped the phrase.
            onTextLayout = { if (it.hasVisualOverflow) cut = true },
        )
        // The hint shows only while a clipped phrase is collapsed. Once expanded, the full text
        // replaces it.
        if (cut && !whole) {
            AppText(
                "ещё",
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}
