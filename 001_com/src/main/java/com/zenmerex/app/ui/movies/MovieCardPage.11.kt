package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.TextSkeleton

// NoteSheet edits the personal note; a blank note is saved as null.
@Composable
private fun NoteSheet(note: String, onDismiss: () -> Unit, onSave: (String?) -> Unit) {
    // The note is read once, when the sheet enters composition; a later change to note does not
    // reset the field.
    var text by remember { mutableStateOf(note) }
    AdaptiveSheet(onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
        ) {
            AppText("Впечатление", style = MaterialTheme.typography.titleLarge)
            Group {
                TextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
            }
            Button(
                remember(onSave, onDismiss) {
                    {
                        // Trimming first means whitespace-only input is saved as null, and a kept
                        // note loses its outer spaces. onDismiss runs only after onSave returns.
                        onSave(text.trim().ifEmpty { null })
                        onDismiss()
                    }
                },
                Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 48.dp),
            ) {
                AppText("Сохранить")
            }
        }
    }
}

// About shows the film's description, or a placeholder while it is missing.
@Composable
private fun About(film: FoundMovie, facts: FilmFacts?) {
    val extract = facts?.description
    Group {
        // Only a null description shows the skeleton.
        if (extract != null) {
            TextBlock(extract, MaterialTheme.colorScheme.onSurface)
        } else {
            Box(modifier = Modifier.padding(16.dp)) {
                TextSkeleton("Загружаю описание")
            }
        }
    }
}

// People shows one fact row per person; renders nothing when there are no rows.
@Composable
private fun People(film: FoundMovie) {
    val rows = peopleRows(film)
    // Returning early keeps an empty Group from being drawn.
    if (rows.isEmpty()) return
    Group {
        rows.forEach { (label, value, look) ->
            FactRow(label, value, look.first, look.second)
        }
    }
}
