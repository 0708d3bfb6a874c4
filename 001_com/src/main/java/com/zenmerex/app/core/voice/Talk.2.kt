package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Talk runner — одна сессия разговора, выполняется в корутине на [Dispatchers.IO].
 */
class Talk(
    private val scope: CoroutineScope,
) {

    private var job: Job? = null
    /** Текущая сессия; если она заведена, при сбое её закрываем. */
    private var talkId: String? = null
    /** Сбой внутри launch не роняет приложение, а уходит в обработчик (лог). */
    private val guard = CoroutineExceptionHandler { _, t ->
        AppLog.w("Talk", "talk coroutine failed", t)
    }

    fun start() {
        // Failures that escape the catch, such as from closeTalk or cleanup, reach guard.
        job = scope.launch(Dispatchers.IO + guard) {
            try {
                talk()
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a cancelled talk is not logged or shown as a failure
                // and the coroutine still ends as cancelled.
                throw c
            } catch (e: Exception) {
                AppLog.w("Talk", "the talk broke", e)
                // Показать пользователю итоговую реплику; её собственный сбой игнорируется.
                runCatching { ended("Разговор прервался из-за сбоя — начните его снова") }
                // Уже заведённую сессию закрываем, даже если корутину отменяют.
                val kept = talkId
                if (kept != null) withContext(NonCancellable) { closeTalk(kept) }
            } finally {
                // Cleanup runs under NonCancellable so it completes after success, failure or
                // cancellation alike.
                withContext(NonCancellable) { cleanup() }
            }
        }
    }

    private companion object
}
