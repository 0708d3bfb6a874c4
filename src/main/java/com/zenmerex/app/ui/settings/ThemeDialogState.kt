package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Состояние окон «переименовать» и «удалить» для своих тем.
private class ThemeDialogState {
    /**
     * Held in Compose state, so changes recompose readers; null means neither dialog holds a
     * value.
     */
    var renaming by mutableStateOf<String?>(null)
    var deleting by mutableStateOf<String?>(null)
}
