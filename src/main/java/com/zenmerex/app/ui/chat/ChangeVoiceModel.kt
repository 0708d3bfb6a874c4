package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts

import kotlinx.coroutines.delay

/** Выполняет изменение модели голоса и обновляет статус. */
private suspend fun changeVoiceModel(call: suspend () -> MachineTts.Status, status: MutableState<MachineTts.Status?>, error: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableIntState) {
    // On failure status stays unchanged, so the Installing check below reads the previous status.
    runCatching { call() }
        .onSuccess { status.value = it }
        .onFailure { error.value = ErrorText.of(it, "Не удалось изменить модель голоса") }
    busy.value = false
    // Идёт установка — через 2 с перезапрашиваем статус, чтобы прогресс обновлялся на экране.
    if (status.value?.models?.any { it.state == MachineModels.State.Installing } == true) {
        // Each call schedules at most one reload, and busy is already cleared during the 2 s wait.
        delay(2000)
        reload.intValue++
    }
}
