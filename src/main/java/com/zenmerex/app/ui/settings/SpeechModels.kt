/*
 * Compose-observed speech model state: readers recompose when machine, status or reload changes.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Состояние моделей речи: выбранная машина, статус и счётчик перезагрузок. */
@Stable
internal class SpeechModels<S> {
    var machine by mutableStateOf<String?>(null)
    var status by mutableStateOf<S?>(null)
    var reload by mutableStateOf(0)

    /**
     * Bumping reload signals every update, even when s equals the current status.
     */
    fun update(s: S) {
        status = s
        reload += 1
    }
}
