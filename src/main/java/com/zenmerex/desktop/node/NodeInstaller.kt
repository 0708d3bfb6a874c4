package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Installs (or updates) the local ZenmeRex node on Windows: it fetches the Windows entry from
 * the update manifest ([UpdateChannel]), downloads the zip into [dir], installs it, then enables
 * the node for the account. Progress streams back through [state].
 */
class NodeInstaller(
    private val scope: CoroutineScope,
    /** Directory the update zip is downloaded into. */
    private val dir: File,
    /** Installs the downloaded `zip`; calls onProgress with (done, total). */
    private val install: suspend (zip: File, onProgress: (done: Int, total: Int) -> Unit) -> Unit,
    /** Default action that enables the installed node for the account. */
    private val enable: suspend () -> Unit,
    private val fetch: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetch() },
    private val download: suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File =
        { entry, d, onProgress -> UpdateChannel.download(entry, d, progress = onProgress) },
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
        val working get() = step != Step.Done && step != Step.Failed
    }

    private val _state = MutableStateFlow<State?>(null)
    val state: StateFlow<State?> = _state

    private var job: Job? = null

    /**
     * Downloads and installs the node, then enables it for the account; with [alreadyInstalled]
     * it only enables it. Does nothing while a run is in progress, and waits for the previous
     * run to finish before starting.
     */
    @Synchronized
    fun start(
        alreadyInstalled: Boolean = false,
        enableForAccount: suspend () -> Unit = enable,
    ) {
        // A run can start only when the state is null, Done or Failed.
        if (_state.value?.working == true) return
        val current = State(Step.Checking)
        _state.value = current
        val previous = job
        job = scope.launch {
            // Waiting on the previous job means two runs never write the state at the same time.
            previous?.join()
            var state = current
            try {
                if (alreadyInstalled) {
                    state = current.copy(step = Step.Enabling)
                    _state.value = state
                    enableForAccount()
                } else {
                    val entry = fetch().nodeWindows
                        ?: error("В обновлениях ZenmeRex нет версии для Windows")
                    state = current.copy(
                        step = Step.Downloading,
                        version = entry.version,
                        size = entry.size,
                        percent = 0,
                    )
                    _state.value = state
                    val zip = download(entry, dir) { done, total ->
                        val pct = if (total > 0) (done * 100 / total).toInt() else null
                        // State is published only when the whole percent changes, so there are at
                        // most about 101 updates per phase.
                        if (pct != _state.value?.percent) _state.value = state.copy(percent = pct)
                    }
                    // Percent is cleared until install reports its first progress.
                    state = state.copy(step = Step.Installing, percent = null)
                    _state.value = state
                    install(zip) { done, total ->
                        val pct = if (total > 0) (done.toLong() * 100 / total).toInt() else null
                        if (pct != _state.value?.percent) _state.value = state.copy(percent = pct)
                    }
                    // The zip is deleted only after install returns, so a failed install leaves it
                    // in dir.
                    zip.delete()
                    state = state.copy(step = Step.Enabling)
                    _state.value = state
                    enableForAccount()
                }
                _state.value = state.copy(step = Step.Done)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is never reported as Failed.
                throw e
            } catch (e: Exception) {
                // The local state records the last step reached, which selects the failure
                // message.
                val step = state.step
                val message = (e.message ?: e::class.java.simpleName).let {
                    when (step) {
                        Step.Checking -> "Обновления ZenmeRex не ответили"
                        Step.Downloading -> "Не удалось скачать ZenmeRex — скачанное не пропадёт, продолжу с того же места"
                        Step.Installing -> "ZenmeRex не установился"
                        else -> "ZenmeRex установлен, но агенты не включились"
                    } + ": $it"
                }
                _state.value = state.copy(step = Step.Failed, error = message)
            }
        }
    }
}
