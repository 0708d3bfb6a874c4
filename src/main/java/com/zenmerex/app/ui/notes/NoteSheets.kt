/*
 * Three Compose sheets for the notes screen, each wrapped in AdaptiveSheet, report the user's
 * choice through callbacks and do not change any data themselves. NameSheet keeps the typed text
 * in saved state, runs the caller's check on it at every recomposition, and passes the text
 * through Notes.folderName before onDone. MoveSheet lists the root plus every folder, marks the
 * row that matches item.folder, and calls onMove with a folder id, or null for the root, as soon
 * as a row is tapped. PictureSourceSheet closes itself before it calls the chosen source callback,
 * and shows the camera row only when hasCamera is true.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.PillButton

/** Лист с полем названия папки. */
@Composable
fun NameSheet(
    title: String,
    action: String,
    initial: String,
    check: (String) -> String?,
    placeholder: String? = "Название папки",
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // rememberSaveable has no keys here, so initial is read only once. If the caller later passes
    // a different initial, the field is not reset, and the text survives recreation.
    var name by rememberSaveable { mutableStateOf(initial) }
    // Пустое нетронутое поле ошибкой не считается.
    val wrong = check(name).takeUnless { name == initial && initial.isEmpty() }
    // The remembered requester stays the same object across recompositions, so the modifier on the
    // field and the effect below point at one instance.
    val focus = remember { FocusRequester() }
    // With the Unit key this runs once when the sheet enters composition. runCatching swallows any
    // exception from requestFocus, so a failed request leaves the field unfocused instead of
    // crashing the sheet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // ok calls check directly, without the untouched-field exemption that wrong has. Example:
    // initial is "" and check("") returns a message, so wrong is null and no error shows, but ok
    // is false and the button stays disabled.
    val ok = check(name) == null

    // confirmClose only compares the text with initial. If the user types and then deletes back to
    // the starting text, the sheet closes without asking again.
    AdaptiveSheet(onDismiss = onDismiss, confirmClose = name != initial) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(title, style = MaterialTheme.typography.titleLarge)
            // The error is hidden whenever the field is empty. Example: initial "Work" is cleared
            // to "", check may return a message, but nothing shows and only the disabled button
            // signals it. The keyboard Done key calls onDone only when ok is true.
            AppTextField(
                value = name,
                onValueChange = { name = it },
                Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = placeholder?.let { p -> @Composable { AppText(p) } },
                isError = wrong != null && name.isNotEmpty(),
                supportingText = if (wrong != null && name.isNotEmpty()) {
                    // wrong is a local val, so it is smart-cast to non-null inside this branch.
                    @Composable { AppText(wrong) }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (ok) onDone(Notes.folderName(name)) }),
            )
            // The click lambda does not check the name again and relies on enabled = ok to block
            // invalid input.
            PillButton(
                text = action,
                onClick = { onDone(Notes.folderName(name)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ok,
            )
        }
    }
}

/**
 * Во что положить выбранное: в корень или в папку. Переезд — моментальный, без подтверждения.
 */
@Composable
fun MoveSheet(
    item: PlanItem,
    folders: List<Notes.Folder>,
    onDismiss: () -> Unit,
    onMove: (String?) -> Unit,
    onNewFolder: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        // The column scrolls because it holds one row per folder, and the folder list has no size
        // limit.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            AppText(
                text = "Переместить «${item.title}»",
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            )
            Group {
                // The root row counts as selected whenever item.folder matches no listed id, which
                // includes null and an id missing from folders. So either this row or a matching
                // folder row is marked.
                ChoiceRow(
                    title = "Без папки",
                    subtitle = "В корне «Заметок»",
                    icon = Icons.AutoMirrored.Outlined.StickyNote2,
                    hue = Hue.Grey,
                    selected = folders.none { it.id == item.folder },
                ) { onMove(null) }
                // Each row sends its own id. The sheet does not dismiss itself here, so closing is
                // left to the caller's onMove.
                folders.forEach { f ->
                    ChoiceRow(title = f.name, subtitle = null, icon = Icons.Outlined.Folder, hue = Hue.Blue, selected = f.id == item.folder) {
                        onMove(f.id)
                    }
                }
                // This action row is never shown as selected, and onNewFolder is passed through as
                // it is, without closing the sheet first.
                ChoiceRow(
                    title = "Новая папка",
                    subtitle = null,
                    selected = false,
                    icon = Icons.Outlined.CreateNewFolder, hue = Hue.Violet,
                    isAction = true,
                    onClick = onNewFolder,
                )
            }
            // The sheet has no undo of its own; the hint only tells the user where undo is
            // offered.
            Hint(
                "Нажатие сразу переносит. «Отменить» — в плашке внизу.",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            )
        }
    }
}

/** Откуда взять картинку для заметки: галерея, камера или файл. */
@Composable
fun PictureSourceSheet(
    hasCamera: Boolean,
    onDismiss: () -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onFile: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            AppText(
                "Картинка в заметку",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            )
            Group {
                // Each row calls onDismiss before its source callback, so the sheet is asked to
                // close before the picker or camera flow starts.
                ItemRow("Галерея", icon = Icons.Outlined.PhotoLibrary, hue = Hue.Blue) {
                    onDismiss()
                    onGallery()
                }
                // Камера — только если она есть.
                if (hasCamera) {
                    ItemRow("Камера", icon = Icons.Outlined.CameraAlt, hue = Hue.Orange) {
                        onDismiss()
                        onCamera()
                    }
                }
                ItemRow("Файл", icon = Icons.Outlined.FolderOpen, hue = Hue.Amber) {
                    onDismiss()
                    onFile()
                }
            }
        }
    }
}
