/*
 * Saves the edited speech vocabulary to preferences and mirrors it into the UI state showing it.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

class VocabularyAction(
    private val prefs: AppPrefs,
    private val vocab: MutableState<String>,
) {
    suspend operator fun invoke(v: String) {
        prefs.sttVocabulary = v
        vocab.value = v
    }
}
