/*
 * Stores a new speech API key in preferences and UI state, then asks for a recheck.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

class SpeechServerPageKeyAction(
    private val prefs: AppPrefs,
    private val sttKey: MutableState<String>,
    private val checkNow: MutableState<Int>,
) {
    suspend operator fun invoke(v: String) {
        prefs.sttApiKey = v
        sttKey.value = v
        // Any change of this counter tells its observers to run the check again.
        checkNow.value++
    }
}
