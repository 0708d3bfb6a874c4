package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * ZenmeRex Talk — голос с агентом на машине. Аудио — в [audio]; управление
 * сессией — rpc `zenmerex.talk.*`.
 */
class Talk(
    private val client: HappierClient,
    private val audio: TalkAudio,
    private val scope: CoroutineScope,
    /** Что сейчас на экране. */
    private val screen: () -> String,
) {
    private companion object

    private val _phase = MutableStateFlow(MachineTalk.Phase.Connecting)

    private val _notice = MutableStateFlow<String?>(null)

    private val _info = MutableStateFlow(TalkAudio.Info())
    val info: StateFlow<TalkAudio.Info> = _info

    /** Ручной режим микрофона; меняется на лету без перезапуска сессии. */
    private val _mic = MutableStateFlow(TalkAudio.MicMode.Df)

    /** Эхо-подавление (AEC) — отдельно от режима шумодава. */
    private val _echo = MutableStateFlow(false)

    /** Заглушить микрофон: кадры идут дальше с пометкой `muted`. */
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted

    /** Режим и эхо, с которыми микрофон сейчас открыт; null — микрофон не открыт. */
    @Volatile
    private var micOn: Pair<TalkAudio.MicMode, Boolean>? = null
    private val micLock = Mutex()

    private var talkId: String? = null
    private var machineId: String = ""
    private var job: Job? = null

    /** Кадры с микрофона. */
    private val micParts = Channel<MicPiece>(Channel.UNLIMITED)
    /** Фразы агента для проигрывания. */
    private val sounds = Channel<MachineTalk.Event.Say>(Channel.UNLIMITED)
    /** Очередь исходящего агенту. */
    private val outgoing = Channel<Outgoing>(64)
    /**
     * CONFLATED keeps only the latest beat, so repeated signals merge into one.
     */
    private val beat = Channel<Unit>(Channel.CONFLATED)

    private var overVoice = false
    @Volatile
    private var streamRate = 0
    @Volatile
    private var generation = 0

    /**
     * After close() every error is ignored. Otherwise audio stops and the session ends, with the
     * class name as the notice when the error has no message.
     */
    private val guard = CoroutineExceptionHandler { _, error ->
        if (!closed) {
            audio.stop(); ended(error.message ?: error::class.java.simpleName)
        }
    }

    private var remedyJob: Job? = null

    @Volatile
    private var closed = false

    /** Переоткрывает микрофон, если желаемые режим/эхо разошлись с открытыми (или [force]). */
    private fun applyMic(force: Boolean = false) {
        if (micOn == null) return
        scope.launch(Dispatchers.IO + guard) {
            micLock.withLock {
                // Re-read under the lock: release() may have cleared micOn after the check above,
                // and then the mic must not be reopened.
                val have = micOn ?: return@withLock
                val want = _mic.value to _echo.value
                // Nothing is reopened once the session has ended. With force the mic is reopened
                // even when mode and echo already match.
                if ((have != want || force) && _phase.value != MachineTalk.Phase.Ended) {
                    try {
                        val info = audio.setMic(want.first, want.second)
                        _info.value = info
                        noEcho(info)
                        micOn = want
                        // If the new mic setup leaves voice output stopped, output is restarted
                        // here.
                        if (!info.voiceGoesOn) restartOutput()
                    } catch (e: MicLostException) {
                        // Cleared before ended(), so later applyMic calls return at once instead
                        // of retrying a lost mic.
                        micOn = null
                        ended("Микрофон не открылся: " + (e.message ?: "занят"))
                        release()
                    } catch (e: Exception) {
                        restartOutput()
                        // Откатываем переключатели, если их не успели сменить снова.
                        if (_mic.value == want.first) _mic.value = have.first
                        if (_echo.value == want.second) _echo.value = have.second
                        _notice.value = (e as? TalkSoundException)?.message
                            ?: ("Микрофон не переключился: " + (e.message ?: "занят"))
                    }
                }
            }
        }
    }

    private fun control(action: String, value: Any?, playing: JsonElement? = null) {
        // Without an open talk the control is dropped. Request failures are only logged.
        val id = talkId ?: return
        scope.launch(Dispatchers.IO + guard) {
            runCatching {
                val extra = if (playing != null) {
                    arrayOf<Pair<String, Any?>>("playing" to playing)
                } else {
                    emptyArray<Pair<String, Any?>>()
                }
                client.machineRpc(
                    machineId, "zenmerex.talk.control",
                    jsonOf("talkId" to id, "action" to action, "value" to value, *extra), 15_000,
                )
            }.exceptionOrNull()?.let {
                AppLog.w("Talk", "control $action: ${it.message}")
            }
        }
    }

    private fun ended(why: String?) {
        // A null reason keeps whatever notice is already shown.
        if (why != null) _notice.value = why
        _phase.value = MachineTalk.Phase.Ended
        silence()
        closeQueues()
    }

    private fun closeQueues() {
        // cancel() drops phrases still queued so nothing more is played. The other queues are only
        // closed, so their readers still get items already buffered.
        sounds.cancel()
        micParts.close()
        outgoing.close()
        beat.close()
    }

    private fun release() {
        generation++
        micOn = null
        closeQueues()
        audio.stop()
    }

    fun close() {
        // Set first, so errors from the cancelled job no longer reach ended() through guard.
        closed = true
        remedyJob?.cancel()
        // Captured now because the close request is sent later from another coroutine.
        val id = talkId
        // Unavailable is kept as the final phase instead of being replaced by Ended.
        if (_phase.value != MachineTalk.Phase.Unavailable) _phase.value = MachineTalk.Phase.Ended
        generation++
        closeQueues()
        scope.launch(Dispatchers.IO + guard) {
            // The session job is stopped and awaited before the close request goes out.
            job?.cancelAndJoin()
            if (id != null) {
                // NonCancellable lets the close request still go out if the scope is cancelled
                // meanwhile.
                withContext(NonCancellable) {
                    runCatching {
                        client.machineRpc(machineId, "zenmerex.talk.close", jsonOf("talkId" to id), 15_000)
                    }
                }
            }
        }
    }

    /** Опорная точка самопроверки. */
    private class Check(
        val from: Long,
        val at: Long,
        val round: Int = 1,
    ) {
        @Volatile var told: Boolean? = null
        @Volatile var answered = false
        var sent = false
    }

    /** Один кадр микрофона с позицией воспроизведения в момент захвата. */
    private class MicPiece(val samples: ShortArray, val head: Long?, val rate: Int, val muted: Boolean = false)

    /** Одна речевая попытка, уходящая агенту. */
    private class Outgoing(
        val n: Int,
        val wav: String,
        val endpointMs: Int,
        val floorDb: Int,
        val overVoice: Boolean,
        val cut: Boolean,
        val screen: String?,
    )
}
