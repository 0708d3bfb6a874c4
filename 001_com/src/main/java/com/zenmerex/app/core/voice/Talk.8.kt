package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class Talk(
    private val client: HappierClient,
    private val audio: TalkAudio,
    private val scope: CoroutineScope,
    /** Снимок экрана телефона, [null] если его нет. */
    private val shot: (suspend () -> TalkShot)? = null,
) {
    private val _fillers = MutableStateFlow(TalkFillers.Subtle)
    private val _bargeIn = MutableStateFlow(true)
    private val _mic = MutableStateFlow(TalkAudio.MicMode.Speaker)
    private val _echo = MutableStateFlow(true)
    /**
     * Values are milliseconds: 1400 ms end silence, 8000 ms continue window.
     */
    private val _endSilence = MutableStateFlow(1400)
    private val _continue = MutableStateFlow(8000)
    private var talkId: String? = null

    /** Машина назначения. */
    var machineId: String = ""
    /** Упавшие корутины Talk выходят в лог. */
    private val guard = CoroutineExceptionHandler { ctx, ex ->
        AppLog.e("Talk", "launch failed in ${ctx[CoroutineName]?.name ?: "Talk"}", ex)
    }

    private companion object

    /**
     * «Это я»: помечает голос говорящего. До трёх попыток, между ними пауза в секунду.
     * Возвращает строку для экрана, [null] значит принято.
     */
    suspend fun itsMe(n: Int): String? {
        // The id is read once, so every retry targets the same talk.
        val id = talkId ?: return "Разговор уже закончился"
        repeat(3) { attempt ->
            try {
                val r = client.machineRpc(
                    machineId,
                    "zenmerex.talk.control",
                    jsonOf("talkId" to id, "action" to "mine", "value" to n),
                    15_000,
                )
                // This return leaves itsMe from inside repeat, so any reply from the machine, even
                // a refusal, ends the attempts; only exceptions retry.
                return when {
                    r.get("ok").getBool() == true -> null
                    r.get("errorCode").getStr() == "gone" -> "Эта фраза уже не хранится — скажите её ещё раз"
                    r.get("errorCode").getStr() == "no_talk" -> "Разговор уже закончился"
                    else -> "Компьютер не принял — скажите фразу ещё раз"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled caller stops at once instead of being
                // logged and retried.
                throw e
            } catch (e: Exception) {
                AppLog.w("Talk", "mine $n: ${e.message}")
                // No pause after the third failure, so waits add up to at most two seconds on top
                // of the 15 s call timeouts.
                if (attempt < 2) delay(1000)
            }
        }
        return "Не ушло — нажмите «Это я» ещё раз"
    }

    /**
     * Отдать снимок текущего экрана машине в ответ на запрос [id], не дожидаясь результата.
     * Нет снимка — шлёт ошибку.
     */
    private fun sendScreen(id: String) {
        val talk = talkId ?: return
        scope.launch(Dispatchers.IO + guard) {
            val result = try {
                // With no shot source the machine still gets an error reply for request id.
                shot?.invoke() ?: TalkShot.Failed("это приложение не показывает свой экран")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Talk", "the screen for the assistant", e)
                TalkShot.Failed(e.message ?: "снимок не сделан")
            }
            val body = when (result) {
                is TalkShot.Sent -> jsonOf("talkId" to talk, "id" to id, "text" to result.text, "meta" to result.meta)
                is TalkShot.Failed -> jsonOf("talkId" to talk, "id" to id, "error" to result.why)
            }
            // A failed send is only logged, never retried.
            runCatching { client.machineRpc(machineId, "zenmerex.talk.screen", body, 20_000) }
                .onFailure { AppLog.w("Talk", "the screen to the computer: ${it.message}") }
        }
    }

    /**
     * Sends the control message even when the mode is unchanged.
     */
    fun setFillers(mode: TalkFillers) {
        _fillers.value = mode
        control("fillers", fillersWire(mode))
    }

    // Off шлётся явным false.
    private fun fillersWire(mode: TalkFillers): Any = if (mode == TalkFillers.Off) false else mode.wire

    fun setBargeIn(on: Boolean) {
        _bargeIn.value = on
        control("bargeIn", on)
    }
    fun setEndSilence(ms: Int) {
        // Kept locally only; no control message is sent.
        _endSilence.value = ms
    }

    fun setContinueWindow(ms: Int) {
        // Unchanged values send nothing to the machine.
        if (_continue.value == ms) return
        _continue.value = ms
        control("continueMs", ms)
    }

    fun setMic(mode: TalkAudio.MicMode) {
        // Unchanged mode skips reopening the microphone.
        if (_mic.value == mode) return
        _mic.value = mode
        applyMic()
    }

    fun setEchoCanceller(on: Boolean) {
        if (_echo.value == on) return
        _echo.value = on
        applyMic()
    }

    val devices: TalkDevices? get() = audio.devices
    val echoAlways: Boolean get() = audio.echoAlways

    /** Повторно применить аудио сейчас. */
    fun reopenAudio() { applyMic(force = true) }

}
