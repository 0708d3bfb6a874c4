/*
 * Runs a single install pipeline in a coroutine: fetch the manifest, download its Windows entry
 * into dir, pass the file to install, delete it, then call enable. Progress is published as State
 * snapshots through a StateFlow, which stays null until start is first called. Each step records
 * its State in current before doing its work, so a failure can be reported by the step that threw.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Получает манифест обновлений ([UpdateChannel]), скачивает из него сборку
 * для Windows, передаёт её в [install] и затем включает агентов через [enable].
 *
 * @param fetch получение манифеста; по умолчанию — [UpdateChannel.fetch].
 * @param download скачивание сборки в каталог с отчётом о прогрессе;
 *  по умолчанию — [UpdateChannel.download].
 */
class NodeInstaller(
    private val scope: CoroutineScope,
    private val dir: File,
    private val install: suspend (File) -> Unit,
    private val enable: suspend () -> Unit,
    private val fetch: suspend () -> UpdateChannel.Manifest = UpdateChannel::fetch,
    private val download: suspend (UpdateChannel.Entry, File, (bytesRead: Long, contentLength: Long) -> Unit) -> File =
        { entry, into, progress -> UpdateChannel.download(entry, into, onProgress = progress) },
) {
    enum class Step { Checking, Downloading, Installing, Enabling, Done, Failed }

    data class State(
        val step: Step,
        val version: String? = null,
        val size: Long? = null,
        /** Процент скачивания; null — размер неизвестен. */
        val percent: Int? = null,
        /** Только для [Step.Failed]: что именно упало, одной строкой. */
        val error: String? = null,
    ) {
        /**
         * True for Checking, Downloading, Installing and Enabling; start uses it to ignore calls
         * while a run is in progress.
         */
        val working: Boolean get() = step != Step.Done && step != Step.Failed
    }

    private val _state = MutableStateFlow<State?>(null)
    val state: StateFlow<State?> = _state

    private var job: Job? = null

    fun start() {
        // A new run can begin after Done or Failed.
        if (_state.value?.working == true) return
        var current = State(Step.Checking)
        _state.value = current
        // Предыдущий job не отменяется: новый запуск дожидается его завершения.
        val previous = job
        job = scope.launch {
            // Waits for the earlier coroutine to finish so two runs never overlap.
            previous?.join()
            try {
                val manifest = fetch()
                val entry = manifest.nodeWindows
                    ?: error("В обновлениях ZenmeRex нет версии для Windows")
                current = State(Step.Downloading, entry.version, entry.size, 0)
                _state.value = current
                val bundle = download(entry, dir) { read, total ->
                    val percent = if (total > 0) (read * 100 / total).toInt() else null
                    // Publishes only when the whole percent changes, so per-chunk callbacks do not
                    // flood the flow.
                    if (percent != _state.value?.percent) {
                        _state.value = current.copy(percent = percent)
                    }
                }
                current = current.copy(step = Step.Installing, percent = null)
                _state.value = current
                install(bundle)
                // Runs only after install returns, so if install throws, the downloaded file is
                // left in dir.
                bundle.delete()
                current = current.copy(step = Step.Enabling)
                _state.value = current
                enable()
                _state.value = current.copy(step = Step.Done)
            } catch (e: Exception) {
                // Rethrows cancellation so the job ends as cancelled rather than reporting Failed.
                if (e is CancellationException) throw e
                // The else branch covers Enabling, because Done is set only after enable returns.
                val with = when (current.step) {
                    Step.Checking -> "Обновления ZenmeRex не ответили"
                    Step.Downloading -> "Не удалось скачать ZenmeRex — скачанное не пропадёт, продолжу с того же места"
                    Step.Installing -> "ZenmeRex не установился"
                    else -> "ZenmeRex установлен, но агенты не включились"
                }
                _state.value = current.copy(
                    step = Step.Failed,
                    error = "$with: ${e.message ?: e.javaClass.simpleName}",
                )
            }
        }
    }
}
