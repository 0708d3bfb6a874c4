package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.SpeechNodeFinder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Every active machine's TTS + STT status, probed for all of them at once via [coroutineScope]+[async].
 * Per-node failures are swallowed (that status reads as null), never failing the whole refresh.
 */
internal suspend fun speechNodeStatuses(
    machines: List<MachineInfo>,
    finder: SpeechNodeFinder,
): Map<String, Pair<MachineTts.Status?, MachineStt.Status?>> = coroutineScope {
    // Inactive machines get no entry at all, which differs from an entry whose statuses are both
    // null.
    machines.filter { it.active }.map { m ->
        async {
            val tts = runCatching { finder.ttsStatus(m.id, start = true) }.getOrNull()
            val stt = runCatching { finder.sttStatus(m.id, start = true) }.getOrNull()
            // If two active machines share an id, toMap keeps the later machine's pair.
            m.id to (tts to stt)
        }
    }.awaitAll().toMap()
}
