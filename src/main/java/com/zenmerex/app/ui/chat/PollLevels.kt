package com.zenmerex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Drives the level meter while [Dictation.Recording]: samples the recorder's
 * level into the last 48 meter values every 80 ms. Ends the dictation when the
 * recorder reports a failure or this dictator no longer owns the dictation.
 */
internal suspend fun Dictator.pollLevels(scope: CoroutineScope) {
    // Stops on cancellation or once the state leaves Recording.
    while (scope.isActive && _state.value is Dictation.Recording) {
        // The recorder failed: end the dictation.
        if (recorder.failure != null) {
            finishDictation(false)
            break
        }
        // Someone else owns the dictation now, so it must not chain a send.
        if (!ownsDictation()) {
            dropSendAfter()
            finishDictation(false)
            break
        }
        // Keeps the newest 48 samples. After the 49th poll, the first sample is dropped.
        _levels.update { (it + recorder.level()).takeLast(48) }
        // 48 samples at 80 ms each give about 3.8 s of meter history.
        delay(80)
    }
}
