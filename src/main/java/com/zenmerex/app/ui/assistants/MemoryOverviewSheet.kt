/*
 * Shows a sheet that loads an assistant's memory overview and lists its rules, open work, today's
 * items and summaries, facts and imports, or switches to an editor for one rule or fact. Loading
 * runs in a LaunchedEffect keyed on reloadTick, so bumping that counter is how the overview is
 * refetched. Edits go through act, which allows one operation at a time, bumps reloadTick on
 * success and keeps the sheet open while an operation runs. Section and FactRow render the lists,
 * and FactWordsEditor holds the draft text until it is saved or abandoned.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantMemoryOverview
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton

import kotlinx.coroutines.launch

/**
 * Обзор памяти ассистента: правила, открытые дела, сводки, факты и импорт.
 * Правило или факт можно открыть и поправить словами; после сохранения
 * обзор перечитывается.
 */
@Composable
fun MemoryOverviewSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    onDismiss: () -> Unit,
) {
    // Both values are needed by load and editRule; when either is null the sheet only shows an
    // error and act refuses to run.
    val sessionId = a.session.machineId
    val workDirHint = Assistants.avatarKey(a.session)
    // Stays null until the first successful load; a later failed load keeps the previous overview
    // and only sets error.
    var overview by remember { mutableStateOf<AssistantMemoryOverview.Overview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented after each successful operation to restart the LaunchedEffect below and reread
    // the overview.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Non-null while an operation runs; only null versus non-null is checked, not which id it
    // holds.
    val busyId = remember { mutableStateOf<String?>(null) }
    // When set, the editor replaces the lists until Back is pressed or a save succeeds.
    var editing by remember { mutableStateOf<AssistantMemoryOverview.Fact?>(null) }
    val scope = rememberCoroutineScope()

    // Also runs on first composition, since the key starts at 0.
    LaunchedEffect(reloadTick) {
        if (sessionId == null || workDirHint == null) {
            error = "неизвестна папка ассистента"
            return@LaunchedEffect
        }
        // A successful load clears any earlier error, including one left by a failed save; Failed
        // exceptions supply their own message, anything else goes through ErrorText with a
        // fallback.
        runCatching { AssistantMemoryOverview.load(client, sessionId, workDirHint) }
            .onSuccess { overview = it; error = null }
            .onFailure {
                error = (it as? AssistantMemoryOverview.Failed)?.message
                    ?: ErrorText.of(it, "компьютер не ответил")
            }
    }

    // Одна операция за раз; после успеха обзор перечитывается.
    fun act(id: String, block: suspend () -> Unit) {
        // A second call while an operation is pending is dropped, not queued.
        if (busyId.value != null) return
        if (sessionId == null || workDirHint == null) return
        // Set before launching, so any call made before the coroutine finishes hits the guard
        // above.
        busyId.value = id
        scope.launch {
            // The block runs only after the null checks above, which is why the editor's callback
            // can use the non-null assertions.
            runCatching { block() }
                .onSuccess { reloadTick++ }
                .onFailure {
                    error = (it as? AssistantMemoryOverview.Failed)?.message
                        ?: ErrorText.of(it, "не сохранилось")
                }
            // Cleared on both outcomes, so after a failure the sheet is usable again with the
            // error shown.
            busyId.value = null
        }
    }

    // Dismissal is ignored while an operation runs; the Close button below is disabled under the
    // same condition.
    AdaptiveSheet(onDismiss = { if (busyId.value == null) onDismiss() }) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .heightIn(max = 680.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppText(
                "Правила и дела · ${a.name}",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )

            // Read into locals so the when branches can smart-cast these snapshots of the state.
            val fact = editing
            val ov = overview
            // Order matters: the editor wins over everything, a full error appears only when
            // nothing has loaded, a spinner covers the initial load, and otherwise the lists show
            // with any error above them.
            when {
                fact != null -> FactWordsEditor(
                    fact = fact,
                    busy = busyId.value != null,
                    onBack = { editing = null },
                    onSave = { newText ->
                        act(fact.id) {
                            AssistantMemoryOverview.editRule(
                                client, sessionId!!, workDirHint!!, fact, newText,
                            )
                            // Runs only if editRule returned without throwing, so on failure the
                            // editor stays open with the typed text, and the error shows above the
                            // lists once the editor is left.
                            editing = null
                        }
                    },
                )
                error != null && ov == null ->
                    AppText("Не удалось прочитать: $error", color = MaterialTheme.colorScheme.error)
                ov == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                else -> Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Errors from a failed reload or save appear here while the last loaded
                    // overview stays visible.
                    error?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    if (ov.extractorPausedSince != null) {
                        Hint(
                            "Разбор новых реплик стоит на паузе до завтра: дневной бюджет кончился. " +
                                "События дня возьмёт ночь.",
                        )
                    }
                    // The empty hint appears only when all six lists are empty; each Section also
                    // hides itself when its own list is empty.
                    val empty = ov.rules.isEmpty() && ov.openWork.isEmpty() && ov.today.isEmpty() &&
                        ov.summaries.isEmpty() && ov.facts.isEmpty() && ov.imports.isEmpty()
                    if (empty) {
                        Hint(
                            "Пока пусто: правила появляются из ваших слов, дела и сводки — из разговоров за день.",
                        )
                    }
                    // Rules and facts share FactRow and the editor; tapping a row sets editing to
                    // that entry.
                    Section("Ваши правила", "Действуют, пока вы их не снимете. Нажмите, чтобы поправить слова.", ov.rules) { f ->
                        FactRow(f) { editing = f }
                    }
                    Section("Открытые дела", null, ov.openWork) { ItemRow(title = it) }
                    // Today's items come first, then each summary as its target after the first
                    // colon plus its text: target "week:3" with text "calm" reads "3: calm", and a
                    // target without a colon is shown whole.
                    Section(
                        "Сегодня и сводки",
                        null,
                        ov.today + ov.summaries.map { "${it.target.substringAfter(':')}: ${it.text}" },
                    ) { ItemRow(title = it) }
                    Section("Факты", "Самые свежие, с источником. Нажмите, чтобы поправить.", ov.facts) { f ->
                        FactRow(f) { editing = f }
                    }
                    // Imports show only their source and have no tap action.
                    Section("Импорт", null, ov.imports) { ItemRow(title = it.source) }
                }
            }

            Row {
                Spacer(Modifier.weight(1f))
                // Disabled under the same condition as the sheet's own dismissal.
                TextButton(onClick = onDismiss, enabled = busyId.value == null) { AppText("Закрыть") }
            }
        }
    }
}

/**
 * Renders a titled group with a divider between consecutive rows, so three items give two
 * dividers; an empty list renders nothing, not even the title.
 */
@Composable
private fun <T> Section(
    title: String,
    hint: String?,
    items: List<T>,
    row: @Composable (T) -> Unit,
) {
    if (items.isEmpty()) return
    Group(title, hint = hint) {
        items.forEachIndexed { i, item ->
            if (i > 0) RowDivider()
            row(item)
        }
    }
}

@Composable
private fun FactRow(
    fact: AssistantMemoryOverview.Fact,
    onOpen: () -> Unit,
) {
    // The subtitle is dropped when origin returns an empty string.
    ItemRow(
        title = fact.text,
        subtitle = AssistantMemoryOverview.origin(fact).takeIf { it.isNotEmpty() },
        onClick = onOpen,
    )
}

/**
 * Правка текста записи: сохранить можно только непустой и изменённый текст.
 */
@Composable
private fun FactWordsEditor(
    fact: AssistantMemoryOverview.Fact,
    busy: Boolean,
    onBack: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed on fact.id so opening another entry starts from that entry's text instead of the old
    // draft.
    var text by remember(fact.id) { mutableStateOf(fact.text) }
    AppText(
        "Ваши слова станут этой записью — как будто вы сказали их ассистенту.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    AppTextField(
        value = text,
        onValueChange = { text = it },
        minLines = 4,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 300.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack, enabled = !busy) { AppText("Назад") }
        Spacer(Modifier.width(4.dp).weight(1f))
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        // Save stays disabled for blank text or text equal to the original; any change, even added
        // trailing whitespace, enables it.
        Button(
            onClick = { onSave(text) },
            enabled = !busy && text.isNotBlank() && text != fact.text,
        ) { AppText("Сохранить") }
    }
}
