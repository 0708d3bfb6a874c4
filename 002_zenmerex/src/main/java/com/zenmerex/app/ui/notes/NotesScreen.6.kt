package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.people.PeoplePicker

// ── общая полоса страницы ───────────────────────────────────────────────────
//
// Шапка списка заметок: заголовок — название папки или «Заметки», стрелка
// назад и ряд действий справа.

@Composable
private fun listPageBar(
    folder: PlanItem?,
    folderId: MutableState<String?>, query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>, newIn: MutableState<String?>,
    openId: MutableState<String?>,
    picker: PeoplePicker, naming: MutableState<Boolean>,
    folderMenu: MutableState<Boolean>, removing: MutableState<Boolean>,
) {
    val title = folder?.title ?: "Заметки"
    // Внутри папки стрелка возвращает к корню заметок и сбрасывает поиск;
    // вне папки — обычный выход назад.
    val goBack: () -> Unit = if (folder != null) {
        // Keyed on the state holders, not their values, so the same lambda survives
        // recompositions. It clears the folder and the query together, so the root list doesn't
        // open filtered by a search typed inside the folder.
        remember(folderId, query) { { folderId.value = null; query.value = "" } }
    } else onBack
    PageBar(title, goBack, menuRows = { listPageRow(folder, plus, newIn, folderId, openId, picker, naming, folderMenu, removing) })
}

// ── список заметок ──────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.folderHint(held: Notes.Folder?) {
    // With no folder held, both counts fall back to zero rather than hiding the hint.
    Hint(Notes.countWords(held?.notes ?: 0, held?.files ?: 0),
        Modifier.padding(horizontal = 6.dp).padding(bottom = 2.dp))
}

@Composable
private fun LazyItemScope.searchField(query: MutableState<String>, folder: PlanItem?) {
    // The remembered setter keeps one callback instance per query holder, so the field isn't
    // handed a new lambda on every keystroke.
    AppTextField(query.value, remember(query) { { value: String -> query.value = value } },
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        placeholder = {
            AppText(
                if (folder != null) "Поиск в папке «${folder.title}»"
                else "Поиск по заметкам и файлам",
            )
        },
        leading = { Icon(Icons.Default.Search, null) },
        singleLine = true)
}

@Composable
private fun LazyItemScope.emptyNotesState(
    newIn: MutableState<String?>, folderId: MutableState<String?>, openId: MutableState<String?>,
) {
    EmptyState(
        icon = Icons.AutoMirrored.Outlined.StickyNote2,
        title = "Заметок пока нет",
        subtitle = "Мысли, списки, пароль от Wi-Fi для гостей — " +
            "всё, что без даты. Или скажите ассистенту: «запиши в " +
            "заметки, что взять в поездку».",
        modifier = Modifier.padding(top = 12.dp),
        actionText = "Новая заметка",
        onAction = remember(newIn, folderId, openId) { { newNote(folderId, newIn, openId) } },
    )
}
