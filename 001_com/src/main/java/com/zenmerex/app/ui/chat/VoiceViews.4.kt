package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Содержимое группы голосового раздела: строки до, строка модели голоса (или
 * «Повторить» при ошибке), строки между и карточки, если они есть.
 */
@Composable
private fun ColumnScope.voiceContentBody(
    rowsBefore: @Composable () -> Unit,
    s: MachineTts.Status?,
    onModel: () -> Unit,
    again: String?,
    recheck: () -> Unit,
    rowsBetween: @Composable () -> Unit,
    busy: MutableState<Boolean>,
    cards: MutableState<MachineTts.Cards?>,
    scope: CoroutineScope,
    controller: ChatController,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    reload: MutableIntState,
) {
    rowsBefore()
    if (s?.state == MachineTts.State.Ready) {
        // Выбранная модель, иначе первая из списка.
        val model = s.models.firstOrNull { it.id == s.model } ?: s.models.firstOrNull()
        NavRow(
            "\u041c\u043e\u0434\u0435\u043b\u044c \u0433\u043e\u043b\u043e\u0441\u0430",
            icon = Icons.Outlined.GraphicEq,
            value = model?.name,
            hue = Hue.Pink,
            onTap = onModel,
        )
    } else if (again != null) {
        // Shown only while the status is not Ready, and disabled while a change is in progress.
        ActionRow(again, Icons.Outlined.Refresh, enabled = !busy.value, onClick = recheck)
    }
    rowsBetween()

    // Карточки показываются, только если список не пуст.
    cards.value?.takeIf { it.list.isNotEmpty() }?.let { c ->
        val onPick: (String) -> Unit = remember(scope, controller, c) {
            { id -> onCardPicked(scope, busy, error, controller, c, status, cards, reload, id) }
        }
        CardRow(c, onPick)
    }
}

/** Группа с одной строкой «Повторить». */
@Composable
private fun ColumnScope.RetryGroup(again: String, recheck: () -> Unit, busy: MutableState<Boolean>) {
    ActionRow(again, Icons.Outlined.Refresh, enabled = !busy.value, onClick = recheck)
}

@Composable
private fun ListenRow(
    controller: ChatController,
    s: MachineTts.Status,
    selected: MutableState<String>,
    model: MachineModels.Model,
) {
    ListenGroup(controller, selected.value, model, s.models)
}

/**
 * Запускает смену настройки голоса: блокирует кнопки, сбрасывает ошибку и
 * выполняет [call] в [scope].
 */
private fun voiceChangeAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    reload: MutableIntState,
    call: suspend () -> Result<MachineTts.Status>,
) {
    // Buttons are disabled before the coroutine starts, so a second tap cannot launch a parallel
    // change. The old error is cleared so it does not stay on screen during the new attempt.
    busy.value = true
    error.value = null
    scope.launch {
        // On success the returned status replaces the current one, and reload is bumped so
        // dependent data is fetched again. On failure status and reload stay as they were.
        call().fold(
            onSuccess = {
                status.value = it
                reload.intValue += 1
            },
            onFailure = { error.value = it.message },
        )
        // Reached after either outcome, so the buttons unlock whether the call succeeded or
        // failed.
        busy.value = false
    }
}

/**
 * Each voicePick helper only wraps one controller call. Locking, error handling and reload come
 * from change, which has the call shape of voiceChangeAction.
 */
private fun voicePickModel(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
) = change { controller.setVoiceModel(model) }

private fun voicePickModelVoice(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
    voice: JsonObject,
) = change { controller.setVoiceModelVoice(model, voice) }

private fun voicePickCatalog(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    name: String,
) = change { controller.setVoiceCatalog(name) }

private fun voicePickOther(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
) = change { controller.setVoiceOther(model) }

/** Строка «Голос» с именем выбранного голоса. */
@Composable
private fun ColumnScope.VoiceRows(
    s: MachineTts.Status,
    onVoices: () -> Unit,
    selected: MutableState<String>,
) {
    // If no voice has the selected id, the row shows no value.
    val voice = s.voices.firstOrNull { it.id == selected.value }
    NavRow(
        "\u0413\u043e\u043b\u043e\u0441",
        icon = Icons.Outlined.RecordVoiceOver,
        value = voice?.name,
        hue = Hue.Pink,
        onTap = onVoices,
    )
}

/** Подтверждённое удаление голоса: закрывает запрос и удаляет голос в [scope]. */
private fun voiceDeleteConfirmed(
    scope: CoroutineScope,
    removingVoice: MutableState<MachineTts.Voice?>,
    busy: MutableState<Boolean>,
    v: MachineTts.Voice,
    controller: ChatController,
    error: MutableState<String?>,
    selected: MutableState<String>,
    reload: MutableIntState,
) {
    // The confirmation closes before the request is sent.
    removingVoice.value = null
    busy.value = true
    scope.launch {
        // The selection is cleared only when the deleted voice was the selected one.
        controller.deleteVoice(v.id).fold(
            onSuccess = { if (selected.value == v.id) selected.value = "" },
            onFailure = { error.value = it.message },
        )
        busy.value = false
        // Unlike voiceChangeAction, reload is bumped after a failure too, so the list is refreshed
        // either way.
        reload.intValue += 1
    }
}

/** Иконка пробного прослушивания голоса или его остановки. */
@Composable
private fun voicePlayIcon(playing: Boolean, v: MachineTts.Voice) {
    Icon(
        if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        if (playing) "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c" else "\u041f\u043e\u0441\u043b\u0443\u0448\u0430\u0442\u044c \u00ab${v.name}\u00bb",
    )
}

private fun voiceSelect(v: MachineTts.Voice, removingVoice: MutableState<MachineTts.Voice?>) {
    // This only marks the voice for confirmation. Deletion happens in voiceDeleteConfirmed.
    removingVoice.value = v
}

/** Иконка «Удалить голос». */
@Composable
private fun voiceDeleteIcon(v: MachineTts.Voice) {
    Icon(Icons.Outlined.DeleteOutline, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0433\u043e\u043b\u043e\u0441 \u00ab${v.name}\u00bb")
}
