/*
 * Sends the picked card to the controller, then writes the outcome into the given Compose states,
 * and finally clears busy and bumps the reload counter.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

/** Выбирает видеокарту; при успехе обновляет статус и активную карту, затем перезагружает данные. */
internal suspend fun applyPickedVoiceCard(controller: ChatController, picked: String, cards: MachineTts.Cards, status: MutableState<MachineTts.Status?>, cardsState: MutableState<MachineTts.Cards>, error: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableIntState) {
    // On failure, status and cardsState keep their previous values and only error is set.
    runCatching { controller.setVoiceCard(picked) }
        .onSuccess { status.value = it; cardsState.value = cards.copy(active = picked) }
        .onFailure { error.value = ErrorText.of(it, "Не удалось выбрать видеокарту") }
    // Reached after either outcome, so busy is always cleared.
    busy.value = false
    // Bumped even on failure, so the counter changes after every attempt.
    reload.intValue++
}
