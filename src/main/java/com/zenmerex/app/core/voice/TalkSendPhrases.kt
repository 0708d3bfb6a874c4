package com.zenmerex.app.core.voice

/** Ветка разговора: отправка фраз. */
internal suspend fun Talk.runSendPhrases(id: String) {
    // Suspends until sendPhrases(id) returns or throws.
    sendPhrases(id)
}
