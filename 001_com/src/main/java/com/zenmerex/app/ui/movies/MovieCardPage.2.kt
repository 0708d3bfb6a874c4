package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.DayPickerDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.theme.inkOn
import java.time.LocalDate

@Composable
private fun Badge(text: String, color: Color, strong: Boolean = false) {
    // Strong badges use the full colour with ink picked against it. Others use the colour at 70%
    // alpha with onSurface text.
    AppText(
        text,
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (strong) color else color.copy(alpha = 0.7f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (strong) FontWeight.SemiBold else null,
        color = if (strong) inkOn(color) else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
    )
}

// Status buttons for the movie, showing the status it is currently marked with.
@Composable
private fun Answers(item: MovieItem?, onStatus: (MovieStatus) -> Unit, modifier: Modifier = Modifier) {
    // A null item passes a null mark, so no status is shown as chosen.
    StatusButtons(item?.marked, onStatus, modifier.padding(vertical = 8.dp))
}

// Shown only once the movie is marked as seen.
@Composable
private fun MarkCard(item: MovieItem, onMark: (Int) -> Unit) {
    // A null mark or a seen value other than true draws nothing.
    if (item.marked?.seen != true) return
    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp)) { markCardContent(item, onMark) }
}

// The user's own part of the card: the watched day and the note, each edited in its own dialog.
@Composable
private fun Mine(item: MovieItem, keep: ((MovieItem) -> MovieItem) -> Unit) {
    var pickDay by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    Group { mineContent(item, pickDay, writing, this) }
    if (pickDay) {
        // A stored day that is not a valid ISO date becomes null instead of throwing, so the
        // picker opens with no day chosen.
        val date = item.watched?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        DayPickerDialog(
            date = date,
            onDismiss = { pickDay = false },
            title = "\u041a\u043e\u0433\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0435\u043b",
            clearLabel = if (item.watched != null) "\u0423\u0431\u0440\u0430\u0442\u044c \u0434\u0435\u043d\u044c" else null,
            onClear = remember(keep) { { keep { it.clearWatchedDay() } } },
            onPick = remember(keep) { { day -> keep { it.saveWatchedDay(day) } } },
        )
    }
    if (writing) {
        val note = item.note
        NoteSheet(
            note,
            remember { { writing = false } },
            remember(keep) { { text -> keep { it.saveNote(text) } } },
        )
    }
}
