package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.SttAction

/**
 * Carries out one STT action: enables speech-to-text on the node the action
 * names, if any, then retries the dictation.
 */
internal suspend fun Dictator.runSttStep(action: SttAction) {
    val enableOn = action.enableOn
    // A null enableOn skips only the enabling. The retry still runs.
    if (enableOn != null) {
        nodes.enableStt(enableOn)
    }
    retryDictation()
}
