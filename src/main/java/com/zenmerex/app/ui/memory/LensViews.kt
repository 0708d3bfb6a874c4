/*
 * Shows three pieces of the memory map UI: a sheet for picking a lens, with a search phrase for
 * the query lens; a bar that summarises the selected islands and offers actions on them; and a
 * sheet that confirms moving those islands to shared memory. Each piece keeps only local UI state
 * in remember and reports what the user does through the callbacks it is given. LensSheet reports
 * a non-query lens as soon as it is tapped, but reports the query lens only when its button is
 * pressed. ShareIslandsSheet runs the suspending onConfirm in its own scope, blocks dismissal
 * while it runs, and shows any failure inside the sheet.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.SphereLenses.Lens
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons
import io.github.alexzhirkevich.cupertino.icons.outlined.Xmark
import kotlinx.coroutines.launch

/** Выбор линзы; для линзы-запроса ещё и строка со словами. */
@Composable
fun LensSheet(
    current: Lens,
    query: String,
    onDismiss: () -> Unit,
    onChoose: (Lens, String) -> Unit,
) {
    // chosen and words take current and query only on the first composition; remember has no keys,
    // so later changes to these parameters are not picked up while the sheet stays open.
    var chosen by remember { mutableStateOf(current) }
    var words by remember { mutableStateOf(query) }
    AdaptiveSheet(onDismiss) {
        // The column scrolls so the lens list, text field and button still fit on short screens,
        // and navigationBarsPadding keeps the button above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
        ) {
            AppText("Как смотреть на память", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            Hint("Линза только перестраивает островки на карте — ничего не меняет в памяти и не даёт прав.")
            Group {
                // A divider is drawn before every row except the first, so n lenses give n−1
                // dividers.
                Lens.entries.forEachIndexed { index, lens ->
                    if (index > 0) RowDivider()
                    // Tapping any lens other than Query commits it at once with an empty phrase;
                    // tapping Query only marks it locally, which shows the field below, and
                    // nothing is reported yet.
                    ChoiceRow(
                        title = lens.title,
                        subtitle = lens.hint,
                        selected = chosen == lens,
                        onClick = {
                            chosen = lens
                            if (lens != Lens.Query) onChoose(lens, "")
                        },
                    )
                }
            }
            if (chosen == Lens.Query) {
                // Input is cut to 200 characters, so pasting 250 characters keeps the first 200.
                AppTextField(
                    value = words,
                    onValueChange = { words = it.take(200) },
                    placeholder = { AppText("например: всё, что связано с альпинизмом") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
                // A phrase of only spaces counts as blank and keeps the button disabled; the
                // phrase is trimmed before it is reported, so "  rocks " becomes "rocks".
                Button(
                    enabled = words.isNotBlank(),
                    onClick = { onChoose(Lens.Query, words.trim()) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 48.dp),
                ) { AppText("Подсветить") }
            }
        }
    }
}

// === Выбор островков =======================================================

/** Полоса, пока отмечены островки: сводка выбора, действия над ним и кнопка снятия выбора. */
@Composable
fun IslandChoiceBar(
    names: List<String>,
    engrams: Int,
    actions: List<Pair<String, () -> Unit>>,
    onClose: () -> Unit,
) {
    CardSurface(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each name is wrapped in «», and blank names become "без названия"; for ["A", ""]
                // and 3 the text reads "Выбрано: «A», «без названия» · 3 " followed by the word
                // Connectome3d.engrams gives for 3. weight(1f) leaves room for the close button.
                AppText(
                    "Выбрано: " + names.joinToString(", ") { "«${it.ifBlank { "без названия" }}»" } +
                        " · " + engrams + " " + Connectome3d.engrams(engrams),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClose) { Icon(CupertinoIcons.Outlined.Xmark, contentDescription = "Снять выбор") }
            }
            // With no actions the FlowRow is skipped, and only the summary and the close button
            // remain.
            if (actions.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(end = 12.dp),
                ) {
                    // The first action in the list is shown as the main RowActionButton and the
                    // rest as plain text buttons, so the caller sets the main action by the order
                    // of the list.
                    actions.forEachIndexed { index, (title, run) ->
                        if (index == 0) {
                            RowActionButton(title, onClick = run)
                        } else {
                            TextButton(onClick = run) { AppText(title) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Подтверждение переноса: называем обе стороны и предмет и честно говорим, что и кому
 * после этого видно.
 */
@Composable
fun ShareIslandsSheet(
    from: String,
    to: String,
    names: List<String>,
    engrams: Int,
    onDismiss: () -> Unit,
    onConfirm: suspend () -> Unit,
) {
    // The scope belongs to this composition, so a running transfer coroutine is cancelled if the
    // sheet leaves the screen.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Пока переносится, окно закрыть нельзя.
    val dismiss = remember(onDismiss) { { if (!busy) onDismiss() } }
    // The remembered dismiss lambda reads busy through its state delegate each time it is called,
    // so it sees the current value even though it is keyed only on onDismiss.
    AdaptiveSheet(dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppText("Перенести в «$to»?", style = MaterialTheme.typography.titleLarge)
            AppText(
                text = "Из памяти $from: ${names.joinToString(", ") { "«${it.ifBlank { "без названия" }}»" }} — " +
                    "${engrams} ${Connectome3d.engrams(engrams)} и записи о них переедут в общую память. " +
                    "Её видят ассистенты, которым она открыта.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Hint("Правила и договорённости с ассистентом останутся у него. Перенос можно отменить — сразу или потом в «Правках».")

            // The error stays visible until the next attempt clears it.
            error?.let { Notice(text = it, isError = true) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cancel calls onDismiss directly, but it is disabled while busy, which matches
                // the guarded dismiss.
                TextButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.weight(1f)) { AppText("Отмена") }
                // busy is set before the coroutine starts, so the disabled button rules out a
                // second, parallel transfer from a double tap.
                Button(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                onConfirm()
                            } catch (e: Exception) {
                                // When an exception has no message, its toString is shown so the
                                // notice is never empty.
                                error = e.message ?: e.toString()
                            }
                            // busy is cleared after both success and failure, which turns the
                            // buttons back on; this code does not close the sheet after a success.
                            busy = false
                        }
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) { AppText(if (busy) "Переношу…" else "Перенести") }
            }
        }
    }
}
