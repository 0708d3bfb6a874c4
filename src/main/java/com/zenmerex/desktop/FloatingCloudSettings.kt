/*
 * Shows a settings sheet for local "cloud" messages: the user picks an assistant, adjusts how the
 * messages are shown for that account and assistant pair, and opens a list of entries, where each
 * entry is edited in its own sheet. All three composables read the same `library.state` flow and
 * change data only through `library.commands.execute` with a `FloatingCloudIdentity`, so saved
 * changes come back through the snapshot, not through local copies. Each sheet has its own busy
 * flag, so it runs only one command at a time. Errors come either from the command result or from
 * `snapshot.issue`.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton

import kotlinx.coroutines.launch

import java.util.UUID

@Composable
fun FloatingCloudSettings(
    library: FloatingCloudLibrary,
    account: String,
    assistants: List<Option<String>>,
    preferred: String?,
    dismiss: () -> Unit,
) {
    val snapshot by library.state.collectAsState()
    // Keyed on `account`, so the choice resets when the account changes but not when `assistants`
    // changes. The preferred value is used only if it appears among the options; otherwise the
    // first option is used, or null if there are none. For example, preferred "b" with options [a,
    // b] gives "b", and preferred "z" gives "a".
    var assistant by remember(account) {
        mutableStateOf(preferred?.takeIf { value -> assistants.any { it.value == value } } ?: assistants.firstOrNull()?.value)
    }
    val scope = rememberCoroutineScope()
    // This is checked again on every recomposition. If the options list no longer contains the
    // current choice, `identity` becomes null and the settings section is hidden, even though
    // `assistant` still holds the old value.
    val identity = assistant?.takeIf { value -> assistants.any { it.value == value } }?.let {
        FloatingCloudIdentity(account, it)
    }
    // Null identity gives a null collection, which shows the "no assistant" message below.
    val collection = identity?.let(snapshot::collection)
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on `identity`, so choosing another assistant resets the entries-sheet flag to closed.
    var entriesOpen by remember(identity) { mutableStateOf(false) }

    // Saves the display settings; only one save may run at a time.
    fun configure(config: FloatingCloudConfig) {
        val key = identity ?: return
        // A second save is not queued; the user gets a message asking them to wait instead.
        if (busy) {
            error = "Дождитесь завершения сохранения."
            return
        }
        busy = true
        error = null
        scope.launch {
            // The result's error is null on success, so a successful save clears the message.
            // `busy` is cleared only after the command returns.
            error = library.commands.execute(key, FloatingCloudLibrary.Command.Configure(config)).error
            busy = false
        }
    }

    AdaptiveSheet(dismiss) {
        Column(
            Modifier.padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Локальные облачки", style = MaterialTheme.typography.titleLarge)
            AppText("Личная подборка на этом компьютере. Не ответы модели: без сети и без записи в историю разговора.")
            if (assistants.isNotEmpty()) {
                Group {
                    // Changes are ignored while saving, so the identity cannot change under a
                    // running command. The empty string stands in when no assistant is chosen.
                    PickerRow("Ассистент", assistants, assistant ?: "") { if (!busy) assistant = it }
                }
            }
            if (collection == null) {
                AppText("Нет доступного ассистента для подборки.")
            } else {
                Group(
                    null,
                    "Показываются у последнего активного помощника, когда он свободен. Пропущенные показы не накапливаются; одна и та же запись не повторяется подряд.",
                ) {
                    // Each row below copies the current config, changes one field and sends the
                    // whole config.
                    val config = collection.config
                    // Besides `busy`, this switch is also disabled while the library reports an
                    // issue.
                    SwitchRow(
                        "Показывать у этого помощника", checked = config.enabled, enabled = !busy && snapshot.issue == null,
                    ) { flag ->
                        configure(config.copy(enabled = flag))
                    }
                    RowDivider()
                    // The theme options are the themes used by entries plus the configured theme,
                    // so a configured theme with no entries left still shows. They are then
                    // de-duplicated and sorted, with the empty-string "all themes" option first.
                    // For example, entry themes [B, A, B] and configured theme C give options "",
                    // A, B, C. Picking "" is stored as a null theme.
                    PickerRow(
                        "Тема",
                        listOf(Option("", "Все темы")) + (collection.entries.map { it.theme } + listOfNotNull(config.theme))
                            .distinct().sorted().map { Option(it, it) },
                        config.theme.orEmpty(),
                    ) { value ->
                        configure(config.copy(theme = value.ifEmpty { null }))
                    }
                    RowDivider()
                    PickerRow("Как часто", FloatingCloudLibrary.intervals.map { Option(it, "$it мин") }, config.minutes) { value ->
                        configure(config.copy(minutes = value))
                    }
                    RowDivider()
                    PickerRow("Сколько показывать", FloatingCloudLibrary.durations.map { Option(it, "$it сек") }, config.seconds) { value ->
                        configure(config.copy(seconds = value))
                    }
                    RowDivider()
                    // The trailing value shows how many entries there are; the subtitle changes
                    // when the list is empty.
                    NavRow("Подборка", if (collection.entries.isEmpty()) "Добавьте хотя бы две разные записи" else "Факты, советы, шутки и вопросы", value = collection.entries.size.toString()) {
                        if (!busy) entriesOpen = true
                    }
                }
            }
            // A library-level issue takes precedence over this sheet's own save error.
            val issue = snapshot.issue ?: error
            if (issue != null) AppText(issue, color = MaterialTheme.colorScheme.error)
            if (busy) AppText("Сохраняем…", style = MaterialTheme.typography.bodySmall)
            Button(dismiss, Modifier.align(Alignment.End)) { AppText("Готово") }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The entries sheet is shown only while the flag is set and an identity resolves.
    if (entriesOpen && identity != null) {
        FloatingCloudEntries(library, identity) { entriesOpen = false }
    }
}

@Composable
private fun FloatingCloudEntries(
    library: FloatingCloudLibrary,
    identity: FloatingCloudIdentity,
    dismiss: () -> Unit,
) {
    val snapshot by library.state.collectAsState()
    // The collection is looked up again from each new snapshot, so saves made in the editor show
    // up here without any local bookkeeping.
    val collection = snapshot.collection(identity)
    var editing by remember { mutableStateOf<FloatingCloudEntry?>(null) }
    AdaptiveSheet(dismiss) {
        Column(
            Modifier.padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Подборка облачков", style = MaterialTheme.typography.titleLarge)
            AppText("До 64 коротких записей. Текст хранится только здесь; факты и шутки добавляете вы.")
            Group {
                ActionItemRow("Новая запись") {
                    // Adding is allowed only below 64 entries and when there is no library issue.
                    // The draft gets a random UUID, the Idle kind, a default theme and empty text.
                    // It exists only in `editing` until the editor saves it.
                    RowActionButton(
                        "Добавить", enabled = snapshot.issue == null && collection.entries.size < 64,
                    ) { editing = FloatingCloudEntry(UUID.randomUUID().toString(), FloatingCloudKind.Idle, "Общее", "") }
                }
                collection.entries.forEach { entry ->
                    RowDivider()
                    ActionItemRow(entry.text, "${entry.kind.title} · ${entry.theme}") {
                        RowActionButton("Изменить", enabled = snapshot.issue == null) { editing = entry }
                    }
                }
            }
            if (collection.entries.isEmpty()) AppText("Подборка пуста. Без записей облачки не появляются.")
            Button(dismiss, Modifier.align(Alignment.End)) { AppText("Готово") }
            Spacer(Modifier.height(12.dp))
        }
    }
    // `key(entry.id)` discards the editor's remembered state when `editing` switches to a
    // different entry. Without it, the draft from the previous entry would stay on screen.
    editing?.let { entry ->
        key(entry.id) {
            // A new draft's id is not yet in the collection, so the editor opens in create mode
            // and offers no delete button.
            val existing = collection.entries.any { it.id == entry.id }
            FloatingCloudEditor(library, identity, entry, existing) { editing = null }
        }
    }
}

@Composable
private fun FloatingCloudEditor(
    library: FloatingCloudLibrary,
    identity: FloatingCloudIdentity,
    initial: FloatingCloudEntry,
    existing: Boolean,
    dismiss: () -> Unit,
) {
    // Copied from `initial` only once. The caller's `key` handles switching to another entry.
    var entry by remember { mutableStateOf(initial) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sends the command and closes the editor once it succeeds.
    fun submit(command: FloatingCloudLibrary.Command) {
        // Unlike `configure` above, a repeated tap while busy is silently ignored.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            val result = library.commands.execute(identity, command)
            // `busy` is cleared before checking the result, so after a failure the form is
            // editable again and shows the error. On success, `dismiss` clears `editing` in the
            // parent.
            busy = false
            error = result.error
            if (result.error == null) dismiss()
        }
    }

    AdaptiveSheet(dismiss, true) {
        Column(
            Modifier.padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(if (existing) "Изменить запись" else "Новая запись", style = MaterialTheme.typography.titleLarge)
            Group {
                PickerRow("Вид записи", FloatingCloudKind.entries.map { Option(it, it.title) }, entry.kind) { entry = entry.copy(kind = it) }
            }
            AppTextField(
                entry.theme,
                { entry = entry.copy(theme = it); error = null },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { AppText("Тема") },
                singleLine = true,
            )
            AppTextField(
                entry.text,
                { entry = entry.copy(text = it); error = null },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { AppText("Текст") },
                supportingText = { AppText("Короткая фраза") },
                minLines = 3,
            )
            error?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
            AppText(
                "Сохранение не включает показы. Они зависят от разрешения локальных подсказок и занятости помощника.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(dismiss, enabled = !busy) { AppText("Отмена") }
                if (existing) {
                    TextButton(
                        onClick = { submit(FloatingCloudLibrary.Command.Delete(entry.id)) },
                        enabled = !busy,
                    ) { AppText("Удалить") }
                }
                Button({
                    // Validation runs locally first, and `Upsert` is sent only when `entryProblem`
                    // returns null. The same command is used for both new and existing entries,
                    // matched by `entry.id`.
                    error = FloatingCloudLibrary.entryProblem(entry)
                    if (error == null) {
                        submit(FloatingCloudLibrary.Command.Upsert(entry))
                    }
                }, enabled = !busy) { AppText(if (busy) "Сохраняем…" else "Сохранить запись") }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
