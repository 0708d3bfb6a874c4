package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

// ── voice ─────────────────────────────────────────────────────────────────

/** Shows the status of a previewed voice for the given computer. */
internal suspend fun ChatController.showPreviewVoice(machineId: String, status: MachineTts.Status) {
    // Uses the same display path as live speech status, but skips the permission and session
    // checks.
    showVoice(machineId, status)
}
