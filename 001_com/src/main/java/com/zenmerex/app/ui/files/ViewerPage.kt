package com.zenmerex.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.contracts.MediaLease
import java.io.File

/** Состояние одной страницы просмотра; `file` равен `null`, пока локального файла нет. */
class ViewerPage(initial: File?) {
    var lease: MediaLease? = null
    /**
     * Kept in Compose state, so composables reading file, progress and error recompose when they
     * change.
     */
    var file by mutableStateOf(initial)
    var progress by mutableFloatStateOf(0f)
    var error by mutableStateOf<String?>(null)

    /** Счётчик попыток загрузки и номер попытки, признанной недействительной. */
    var attempt by mutableIntStateOf(0); var invalidatedAttempt: Int = 0

    var reload by mutableIntStateOf(0)

    var missing by mutableStateOf(false)
    /**
     * Null until a toggle action is assigned.
     */
    var toggle: (() -> Unit)? = null
}
