package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton

// A tap on the words speaks the line, unless the text is cut or already expanded:
// then it toggles between the full and the shortened text.
private fun endWordsTap(
    voice: GameVoice,
    say: VoiceLine,
    cut: MutableState<Boolean>,
    whole: MutableState<Boolean>,
) {
    // Once expanded, cut keeps its value from the shortened layout, so a tap on expanded text
    // collapses it instead of speaking; text that fits never toggles.
    if (cut.value || whole.value) {
        whole.value = !whole.value
    } else {
        voice.tapLine(say)
    }
}

// Remembers whether the shortened text overflows, while it is not expanded.
private fun endWordsOverflow(
    whole: MutableState<Boolean>,
    cut: MutableState<Boolean>,
    result: TextLayoutResult,
) {
    // Skipped while expanded so the full layout cannot reset cut; otherwise collapsing would stop
    // working.
    if (!whole.value) {
        cut.value = result.hasVisualOverflow
    }
}

@Composable
private fun endRowContent(
    end: EndFace,
    mood: AssistantAvatars.Mood,
    pose: String,
    onAgain: () -> Unit,
) {
    Row(
        modifier = Modifier
            .heightIn(min = 60.dp)
            .padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 46.dp face fits the inner height: a 60.dp minimum less 6.dp top and bottom padding
        // leaves 48.dp.
        end.face(46.dp, mood, pose, false)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = end.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                text = end.line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        PillButton(
            label = "Ещё партию",
            onClick = onAgain,
            size = ButtonSize.Small,
            iconLeft = Icons.Outlined.Refresh,
        )
    }
}
