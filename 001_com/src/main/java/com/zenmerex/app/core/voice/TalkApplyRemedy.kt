package com.zenmerex.app.core.voice

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Включить нужный кусок: распознавание (kind == "no_stt") или голос.
 * Если встало — onReady на главном потоке.
 */
internal suspend fun Talk.applyRemedy(kind: String, onReady: () -> Unit) {
    val ready = try {
        if (kind == "no_stt") switchOnRecognition() else switchOnVoice()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _notice.value = "Не удалось включить: " + (e.message ?: "нет связи с компьютером")
        false
    }
    // After close, neither onReady nor the remedy state update runs.
    if (closed) return
    if (ready) {
        withContext(Dispatchers.Main) { onReady() }
    } else {
        // Не встало — снимаем занятость и отмечаем сбой.
        _remedy.value = _remedy.value?.copy(busy = false, failed = true)
    }
}
