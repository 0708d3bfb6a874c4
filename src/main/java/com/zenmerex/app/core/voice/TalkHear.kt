package com.zenmerex.app.core.voice

/** Ветка разговора: слушаем. */
internal suspend fun Talk.runHear() {
    // Suspends for exactly as long as hear() does.
    hear()
}
