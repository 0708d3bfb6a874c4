package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class Talk(
    private val client: HappierClient,

    // Машина для разговора: id и имя; null -- подходящей нет.
    private val node: suspend () -> Pair<String, String>?,

    // Слова, когда не годится вообще никакая.
    private val none: () -> String,

    private val sessionId: String,
    private val audio: TalkAudio,
    private val voiceId: String?,
    private val seed: Int?,
    private val stress: Boolean,

    // Голосовой лексикон.
    private val terms: String?,

    // Снимок экрана; null -- экраны разговору не отдаются.
    private val shot: (suspend () -> TalkShot?)?,

    // Слушать только хозяина голоса, а не любой голос рядом.
    private val onlyMe: Boolean,
) {
    private val _phase = MutableStateFlow(MachineTalk.Phase.Connecting)
    private val _notice = MutableStateFlow("")
    private val _info = MutableStateFlow(TalkAudio.Info.NONE)
    private val _fillers = MutableStateFlow(TalkFillers.Auto)
    private val _bargeIn = MutableStateFlow(true)

    // Режим микрофона.
    private val _mic = MutableStateFlow(TalkAudio.MicMode.Quiet)

    // Подавлять ли эхо на микрофоне.
    private val _echo = MutableStateFlow(true)

    // Сколько миллисекунд ждать продолжения фразы.
    private val _continue = MutableStateFlow(TALK_CONTINUE_SHORT)

    // Умеет ли узел ждать продолжения фразы.
    private val _continues = MutableStateFlow(false)

    // Слушает ли узел только голос хозяина.
    private val _listensToMe = MutableStateFlow<Boolean?>(false)

    // Почему узел слушает не только хозяина.
    private val _whyNotOnlyMe = MutableStateFlow<String?>(null)

    // Чьё вмешательство обрывает ответ.
    private val _voiceBarge = MutableStateFlow(VoiceBarge.Any)

    // Режим микрофона и эхо, с которыми он открыт.
    @Volatile
    private var micOn: Pair<TalkAudio.MicMode, Boolean>? = null
    private var talkId: String? = null
    var machineId: String = ""
        private set
    private var machineName = ""

    private val _remedy = MutableStateFlow<Remedy?>(null)
    val remedy: StateFlow<Remedy?> = _remedy
    private val _unavailable = MutableStateFlow<String?>(null)
    val unavailable: StateFlow<String?> = _unavailable
    private var missing: String? = null

    private companion object

    private suspend fun talk() {
        val (foundId, foundName) = node() ?: run {
            _notice.value = none()
            _unavailable.value = _notice.value
            _phase.value = MachineTalk.Phase.Unavailable
            return
        }
        machineId = foundId
        machineName = foundName
        // Что ушло в старт -- если до ответа поменялось, досылается отдельно.
        val sentFillers = _fillers.value
        val sentBargeIn = _bargeIn.value
        val sentContinue = _continue.value
        val started = try {
            client.machineRpc(
                machineId,
                "zenmerex.talk.start",
                jsonOf(
                    "sessionId" to sessionId,
                    "voiceId" to voiceId,
                    "seed" to seed,
                    "stress" to stress,
                    "fillers" to fillersWire(_fillers.value),
                    "bargeIn" to _bargeIn.value,
                    "terms" to terms,
                    "continueMs" to _continue.value,
                    "screens" to (shot != null),
                    "onlyMe" to onlyMe,
                ),
                30_000L,
            )
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic catch below, or a cancelled talk
            // would be reported as a failed start.
            throw e
        } catch (e: RpcException) {
            // A node that lacks the method is reported as old.
            fail(if (MachineRetry.lacks(e)) "old_node" else null)
            return
        } catch (e: Exception) {
            fail(null)
            return
        }
        // A talkId counts only when "ok" is true. Otherwise the node's errorCode is used, and
        // "no_chat" when it gives none.
        val id = started["talkId"].str?.takeIf { started["ok"].bool == true }
        if (id == null) {
            fail(started["errorCode"].str ?: "no_chat")
            return
        }
        // Узел без фраз: закрыть начатый разговор и считать узел старым.
        if (started["phrases"].bool != true) {
            // A failure to end the talk is ignored; the node is treated as old either way.
            runCatching {
                client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L)
            }
            fail("old_node")
            return
        }
        talkId = id
        _continues.value = started["continues"].bool == true
        // Null means the node did not say.
        _listensToMe.value = started["onlyMe"].bool
        _whyNotOnlyMe.value = started["onlyMeWhy"].str
        // An unknown or absent value falls back to Any.
        _voiceBarge.value = when (started["barge"].str) {
            "owner" -> VoiceBarge.Owner
            "tap" -> VoiceBarge.Tap
            else -> VoiceBarge.Any
        }
        AppLog.i("Talk", "talk $id on $machineName")
        // Only the settings that changed while start was pending are resent; unchanged ones
        // already went out with start.
        if (_fillers.value != sentFillers) {
            control("fillers", fillersWire(_fillers.value))
        }
        if (_bargeIn.value != sentBargeIn) {
            control("bargeIn", _bargeIn.value)
        }
        if (_continue.value != sentContinue) {
            control("continueMs", _continue.value)
        }
        // The talk may have been ended while start was pending; the microphone is then never
        // opened.
        if (_phase.value == MachineTalk.Phase.Ended) return
        _info.value = try {
            val way = _mic.value to _echo.value
            // micOn is set only once the microphone has actually opened.
            audio.start(way.first, way.second) { samples -> onMic(samples) }.also { micOn = way }
        } catch (e: Exception) {
            // A TalkSoundException message is shown as is; any other error gets the generic
            // prefix.
            _notice.value = (e as? TalkSoundException)?.message
                ?: ("Микрофон не открылся: " + (e.message ?: "занят другим приложением"))
            _phase.value = MachineTalk.Phase.Ended
            return
        }
        noEcho(_info.value)
        audio.onInterrupted { lost -> onMicLost(lost) }
        applyMic()
        // poll runs in this coroutine. When it returns, the other loops are cancelled, and talk()
        // returns only after they stop.
        coroutineScope {
            launch { watchMic() }
            launch { sendAudio(id) }
            launch { playAudio(id) }
            launch { watchShots() }
            poll(id)
            coroutineContext.cancelChildren()
        }
    }

    private fun fail(code: String?) {
        AppLog.w("Talk", "talk unavailable on $machineName: $code")
        _notice.value = MachineTalk.unavailable(code, machineName)
        _unavailable.value = MachineTalk.faceWords(code, machineName)
        _phase.value = MachineTalk.Phase.Unavailable
        // Only no_stt and no_tts offer a remedy; any other code clears it.
        missing = code?.takeIf { it == "no_stt" || it == "no_tts" }
        _remedy.value = when (missing) {
            "no_stt" -> Remedy("Включить распознавание на «$machineName»")
            "no_tts" -> Remedy("Включить озвучку на «$machineName»")
            else -> null
        }
    }
}
