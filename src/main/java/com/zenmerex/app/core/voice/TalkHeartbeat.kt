package com.zenmerex.app.core.voice

/** Ветка разговора: сердцебиение. */
internal suspend fun Talk.beat(id: String) {
    // Suspends until heartbeat(id) returns or throws.
    heartbeat(id)
}
