/*
 * Compose effect cleanup that cancels the recorder if a recording job is still set.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.people.PeopleRecorder

import kotlinx.coroutines.Job

class MyVoiceRecorderDisposable(
    private val recorder: PeopleRecorder,
    private val recording: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a non-null job counts as active recording; when it is null the recorder is not
        // touched.
        if (recording.value != null) recorder.cancel()
    }
}
