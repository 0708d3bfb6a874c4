package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.people.PeoplePicker

// Empty opened folder: offers a new note or a file; on desktop files can also be dragged in.
@Composable
private fun EmptyFolderItem(
    desktop: Boolean,
    folder: PlanItem,
    picker: PeoplePicker,
    newIn: MutableState<String>,
    folderId: MutableState<String>,
    openId: MutableState<String>,
) {
    EmptyState(
        Icons.Outlined.FolderOpen,
        "Папка пустая",
        if (desktop) "Напишите заметку или перетащите сюда файл. Ассистент тоже может: «положи билеты в ${folder.title}»."
        else "Напишите заметку или положите файл. Ассистент тоже может: «положи билеты в ${folder.title}».",
        Modifier.padding(top = 12.dp),
        "Заметка", Icons.AutoMirrored.Outlined.NoteAdd,
        "Файл", Icons.AutoMirrored.Outlined.InsertDriveFile,
        { picker.pickFiles() }, { createNote(folderId, newIn, openId) },
    )
}

@Composable
private fun SearchEmptyItem(query: MutableState<String>) {
    EmptyState(
        Icons.Outlined.Search, "Ничего не нашлось",
        "Нет заметок и файлов со словами «${currentQuery(query).trim()}». Попробуйте другие слова.",
        Modifier.padding(top = 8.dp), "Очистить поиск",
        onOperate = { setQuery(query, "") },
    )
}

@Composable
private fun FoundCountItem(shelf: Notes.Shelf) {
    GroupTitle("Нашлось: ${shelf.size}", modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
}

// Lazy-list keys, prefixed so folder and pin rows never clash with note ids.
private fun folderKey(i: Int, f: Notes.Folder): Any = "folder-${f.id}"

/**
 * Keyed by the pair's first item only, so an empty pair would throw from first(); the "pin-"
 * prefix keeps this row apart from that item's own note row.
 */
private fun pinKey(i: Int, pair: List<PlanItem>): Any = "pin-${pair.first().id}"

/**
 * Raw id with no prefix; lazy lists reject duplicate keys, so each note id may appear only once
 * per list.
 */
private fun noteKey(i: Int, n: PlanItem): Any = n.id

@Composable
private fun FolderNameHint(name: String) {
    Hint("Кладу «$name»…", Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
}

@Composable
private fun NameHint(n: String) {
    Hint(n, Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
}

@Composable
private fun WaitingHint(waiting: State<Int>) {
    Hint("Изменений ждут связи: ${pendingCount(waiting)} — уйдут сами")
}
