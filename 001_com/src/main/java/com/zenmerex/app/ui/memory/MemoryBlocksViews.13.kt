package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

/** Подписи группы «Островки» по островку; "about" — подпись по умолчанию. */
private val LENS_FOOTER: Map<String, String> = emptyMap()

/** Содержимое листа редактора области: заголовок, имя, группы и кнопки действий. */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.areaEditorContent(
    edit: AreaEdit,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    partsState: MutableState<List<String>>,
    busyState: MutableState<Boolean>,
    loadedState: MutableState<MemoryBlocks.Areas?>,
    scope: CoroutineScope,
    client: HappierClient,
    block: MemoryBlocks.Block,
    queryState: MutableState<String>,
    previewState: MutableState<String>,
    previewOfState: MutableState<String>,
    pickedState: MutableState<String>,
    assistantName: (String) -> Unit,
    lensState: MutableState<String>,
    lensPickedState: MutableState<String>,
    onDone: (boxId: String?, boxName: String?) -> Unit,
    enableFor: String,
    idState: MutableState<String?>,
) {
    val loaded = loadedAreas(loadedState)
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A new area has no stored record. For an existing one, the title uses the typed name and
        // falls back to the stored name while the field is blank.
        val title = if (edit.area == null) "Новая область"
        else "Область «${areaNameText(nameState).ifBlank { edit.area.name }}»"
        AppText(title, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

        errorText(errorState)?.let { Notice(it, true) }

        AppTextField(
            areaNameText(nameState),
            { onNameChanged(nameState, it) },
            Modifier.fillMaxWidth(),
            label = { Text("Имя области") },
            singleLine = true,
        )

        // Из чего собрана область
        Group("Из чего она собрана", "Воспоминание попадает в область, если подходит хотя бы под одно.") {
            sourceGroupContent(partsState, busyState, this)
        }

        // Пока области не загружены и нет ошибки — индикатор загрузки
        if (loaded == null && errorText(errorState) == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        // The meaning, themes and lens groups need the loaded areas and stay hidden until they
        // arrive.
        loaded?.let { areas ->
            Group("По смыслу", "Найдёт воспоминания, близкие по смыслу, — можно оставить не все островки.") {
                meaningGroupContent(
                    scope, client, block, queryState, previewState, busyState, errorState,
                    previewOfState, pickedState,
                    assistantName = assistantName, partsState = partsState, columnScope = this,
                )
            }

            Group("Готовые темы") {
                themesGroupContent(areas, partsState, busyState, this)
            }

            // Островки — только те, для которых что-то нашлось.
            val lenses = MemoryBlocks.LENSES.filter { areas.lenses[it].orEmpty().isNotEmpty() }
            // With no lens that has results, the whole group is left out rather than shown empty.
            if (lenses.isNotEmpty()) {
                val lensKey = lensFooterKey(lensState)
                // The footer follows the selected lens key, with the "about" entry as the default.
                Group(
                    "Островки",
                    LENS_FOOTER[lensKey] ?: LENS_FOOTER.getValue("about"),
                ) {
                    lensesGroupContent(
                        areas, lenses, lensState, lensPickedState, busyState, assistantName,
                        partsState,
                        this,
                    )
                }
            }
        }

        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Delete is offered only for an area that already has an id.
            if (areaIdText(idState) != null) {
                TextButton(
                    onClick = { deleteAreaClicked(client, block, onDone, idState, scope, busyState, errorState) },
                    enabled = !isBusy(busyState),
                ) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            }
            // The weighted spacer keeps Delete at the start and pushes Cancel and Save to the end.
            Spacer(Modifier.weight(1f))
            // Cancel reports no box id and no name. Every action is disabled while busy to avoid
            // overlapping requests.
            TextButton(onClick = { onDone(null, null) }, enabled = !isBusy(busyState)) { Text("Отмена") }
            // Saving needs an idle editor, a non-blank name and at least one source part, since
            // the area matches a memory when any one part fits.
            Button(
                onClick = {
                    saveAreaClicked(client, block, enableFor, onDone, nameState, idState, partsState, scope, busyState, errorState)
                },
                enabled = !isBusy(busyState) && areaNameText(nameState).isNotBlank() && partsList(partsState).isNotEmpty(),
            ) { Text("Сохранить") }
        }
    }
}
