package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Разговор с голосом: телефон снимает звук и шлёт фразы на компьютер,
 * а ответ компьютера звучит на телефоне.
 */
class Talk(
    private val client: HappierClient,
    private val audio: TalkAudio,
    private val scope: CoroutineScope,
    /** Текст экрана, который уходит на компьютер вместе с фразой. */
    private val screen: () -> String,
) {

    /** В каком состоянии разговор. */
    private val _phase = MutableStateFlow(MachineTalk.Phase.Ended)
    val phase: StateFlow<MachineTalk.Phase> = _phase.asStateFlow()

    /** Пояснение для человека под фазой. */
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    /** Как идёт звук: подавлено ли эхо. */
    private val _info = MutableStateFlow<TalkAudio.Info?>(null)
    val info: StateFlow<TalkAudio.Info?> = _info.asStateFlow()

    /** Включено ли, чтобы голос перебивал ответ. */
    private val _bargeIn = MutableStateFlow(false)
    val bargeIn: StateFlow<Boolean> = _bargeIn.asStateFlow()

    /** Режим микрофона; уходит на компьютер с каждой фразой. */
    private val _mic = MutableStateFlow(TalkAudio.MicMode.entries.first())
    val mic: StateFlow<TalkAudio.MicMode> = _mic.asStateFlow()

    /** Как перебивать ответ: `Tap` — только тапом, `Owner` — после проверки, чей голос. */
    private val _voiceBarge = MutableStateFlow(VoiceBarge.Tap)
    val voiceBarge: StateFlow<VoiceBarge> = _voiceBarge.asStateFlow()

    private var talkId: String? = null
    private var machineId = ""
    private var machineName = ""

    /** Готовая фраза: [send] кладёт её в очередь, [sendPhrases] отправляет. */
    private class Outgoing(
        val n: Int,
        val wav: String,
        val endpointMs: Int,
        val floorDb: Int,
        val overVoice: Boolean,
        val cut: Boolean,
        val screen: String?,
    )
    private val outgoing = Channel<Outgoing>(Channel.UNLIMITED)
    private var phrasesSent = 0

    private val endpointer = TalkEndpointer()
    private val gate = EchoGate()

    /** Слышна ли сейчас речь человека. */
    private var person = false

    /** Проверка, свой ли голос перебил ответ; пока она идёт, звук тише. */
    private class Check(
        /** С какого кадра брать звук для проверки. */
        val from: Long,
        /** Когда услышали голос, в мс. */
        val at: Long,
        /** Номер проверки, с первой. */
        val round: Int = 1,
    ) {
        /** Звук уже ушёл на компьютер (или отправлять было нечего). */
        @Volatile var sent = false
        /** Что ответил компьютер: свой ли голос (null — не сказал). */
        @Volatile var told: Boolean? = null
        /** Ответ на проверку получен. */
        @Volatile var answered = false
    }
    /**
     * Read and replaced both by the audio code and by the verdict coroutine.
     */
    @Volatile private var checking: Check? = null
    /** До этого кадра голос поверх ответа не считается перебиванием. */
    private var checkFrom = 0L
    /** Когда ответ остановили сами. */
    @Volatile private var stoppedAt = 0L

    /** Ошибки фоновых задач только пишутся в лог. */
    private val guard = CoroutineExceptionHandler { _, e ->
        AppLog.w("Talk", "голос: фоновая задача упала: ${e.message}")
    }

    /** Эхоподавление нужно, но не запустилось: голосом ответ не перебить. */
    @Volatile private var echoMissing = false

    private fun noEcho(info: TalkAudio.Info?) {
        val now = audio.echoAlways && info != null && !info.echoCanceller
        // The notice is set only when echo cancelling goes missing, not on every call while it
        // stays missing.
        if (now && !echoMissing) {
            _notice.value = "Эхоподавление на этом компьютере не запустилось: пока ассистент говорит, " +
                "его не перебить голосом. В наушниках он не услышит сам себя"
        }
        echoMissing = now
    }

    /** Был ли в последних 16 кадрах голос с высотой тона. */
    private fun spokeJustNow(): Boolean =
        endpointer.voicedSince(endpointer.framesFed - 16) >= 100 &&
            endpointer.pitchedSince(endpointer.framesFed - 16) >= 60

    /** Можно ли перебить ответ голосом. */
    private fun byVoice(): Boolean = _bargeIn.value && _voiceBarge.value != VoiceBarge.Tap

    /**
     * Голос поверх ответа с кадра [from]: ответ сразу останавливается или, если перебивать
     * может только владелец, звук тише и начинается проверка.
     */
    private fun interruptBy(from: Long) {
        // In every mode other than Owner, the answer stops at once without asking the computer.
        if (_voiceBarge.value != VoiceBarge.Owner) return barge()
        // Only one check runs at a time; more voice during a check does not start another.
        if (checking != null) return
        checking = Check(from, System.currentTimeMillis())
        audio.player.gain(0.25f)
        AppLog.i("Talk", "a person over the voice: it is quieter while the computer tells whose voice it is")
    }

    /**
     * Ведёт проверку, чей голос перебил ответ: начинает её, шлёт звук на компьютер
     * и по ответу возвращает громкость или проверяет ещё раз.
     */
    private fun checkOwner(sounding: Boolean, ended: TalkEndpointer.Phrase?) {
        var c = checking
        if (c != null && c.answered) {
            // At most two rounds. Once answered, the check also ends when the sound, the speech or
            // the phrase is over.
            if (c.round >= 2 || !sounding || !endpointer.speaking || ended != null) {
                checking = null
                audio.player.gain(1.0f)
                synchronized(gate) { gate.clear() }
                // For 15 frames (300 ms) after a check, a voice over the answer is not taken as a
                // new interruption.
                checkFrom = endpointer.framesFed + 15
                val why = if (c.told == false) "not the owner's voice" else "whose voice — not told"
                AppLog.i("Talk", "$why: the voice goes on (${System.currentTimeMillis() - c.at} ms)")
                return
            }
            // Ещё одна проверка, по более позднему звуку.
            c = Check(maxOf(c.from + 25, endpointer.framesFed - 25),
                c.at, round = c.round + 1)
            // The second round keeps the first round's `at`, so logged times count from when the
            // voice was first heard. Its audio starts at least 25 frames after the first round's
            // and covers at most the last 25 frames.
            checking = c
        }
        if (c == null) {
            if (sounding && endpointer.speaking && person && _bargeIn.value && !echoMissing) {
                val from = synchronized(gate) { gate.personFrom }
                if (from != null) {
                    // Before checkFrom the gate is emptied, so the voice just checked cannot start
                    // another interruption.
                    if (endpointer.framesFed < checkFrom) synchronized(gate) { gate.clear() }
                    else interruptBy(from)
                }
            }
            return
        }
        if (c.sent) return
        // 25 frames (500 ms) after the voice is heard is enough to send. A phrase that ends or
        // speech that stops sends whatever has arrived sooner.
        if (endpointer.framesFed >= c.from + 25 ||
            ended != null ||
            !endpointer.speaking
        ) {
            c.sent = true
            // Звук чуть раньше начала голоса: из законченной фразы или из записи.
            val pcm = if (ended != null) {
                // Frames are 320 samples (20 ms at 16 kHz); starting 5 frames early adds 100 ms
                // before the voice. With from = 105 and firstFrame = 80, the copy starts at (105 -
                // 5 - 80) * 320 = 6400 samples.
                val local = ((c.from - 5 - ended.firstFrame)
                    .coerceAtLeast(0) * 320).toInt()
                // Capping the offset at the sample count keeps copyOfRange in range when the check
                // starts after the phrase's last frame; the result is then empty.
                ended.samples.copyOfRange(local.coerceAtMost(ended.samples.size), ended.samples.size)
            } else {
                endpointer.samplesSince(c.from - 5)
            }
            val tid = talkId
            // At 16 kHz, 3200 samples are 200 ms. With less audio or no talk, the check is
            // answered with "not told" without contacting the computer.
            if (tid == null || pcm.size < 3200) return verdict(c, null)
            val wav = B64.enc(ImaAdpcm.encodeWav(pcm, 16000))
            val at = playing()
            // The network call runs off the audio path. The check's fields are volatile because
            // the result is written from this coroutine.
            scope.launch(Dispatchers.IO + guard) {
                val r = try {
                    client.machineRpc(machineId, "zenmerex.talk.barge", jsonOf(
                        "talkId" to tid, "audio" to wav, "playing" to at,
                    ), 5_000L).get("owner").bool
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    AppLog.w("Talk", "barge check: ${e.message}")
                    null
                }
                verdict(c, r)
            }
        }
    }

    /** Ответ компьютера на проверку: свой голос останавливает ответ, иначе он звучит дальше. */
    private fun verdict(c: Check, owner: Boolean?) {
        // A verdict for a check that is no longer current is dropped. This call can arrive from
        // the IO coroutine after the check was replaced or ended.
        if (checking !== c) return
        if (owner == true) {
            stoppedAt = System.currentTimeMillis()
            silence()
            AppLog.i("Talk", "the owner over the voice: it stops, ${System.currentTimeMillis() - c.at} ms " +
                "after they were heard (check ${c.round})")
        } else {
            c.told = owner
            c.answered = true
        }
    }

    /** Перебили: ответ останавливается, компьютеру уходит «barge». */
    private fun barge() {
        // Что играло — до остановки.
        val at = playing()
        stoppedAt = System.currentTimeMillis()
        silence()
        control("barge", null, at)
        AppLog.i("Talk", "the person over the voice: it stops")
    }

    /** Кладёт готовую фразу в очередь на отправку. */
    private fun send(p: TalkEndpointer.Phrase, overVoice: Boolean) {
        val n = ++phrasesSent
        val wav = B64.enc(ImaAdpcm.encodeWav(p.samples, 16000))
        // Экран берётся в момент фразы, а не в момент отправки.
        val s = runCatching { screen() }.getOrNull()
        // The channel is unlimited, so it never rejects a phrase for lack of room and the caller
        // never waits.
        outgoing.trySend(Outgoing(n, wav, p.endpointMs, p.floorDb, overVoice, p.cut, s))
        // The duration is samples / 16. For example, 24000 samples log as 1500 ms.
        AppLog.i("Talk", "phrase $n: ${p.samples.size * 1000 / 16000} ms " +
            "(voice ${p.voicedMs} ms, pitch ${p.pitchedMs} ms${if (overVoice) ", over the voice" else ""}" +
            "${if (p.cut) ", cut: goes on" else ""})")
    }

    /** Отправляет фразы из очереди по порядку, каждую до 15 попыток. */
    private suspend fun sendPhrases(talkId: String) {
        // Phrases go one at a time in queue order; a phrase waits until the one before it is done.
        for (p in outgoing) {
            for (attempt in 1..15) {
                // Разговор закончен — фраза не отправляется.
                if (_phase.value == MachineTalk.Phase.Ended) break
                try {
                    val r = client.machineRpc(machineId, "zenmerex.talk.phrase", jsonOf(
                        "talkId" to talkId, "n" to p.n, "audio" to p.wav,
                        "endpointMs" to p.endpointMs, "floorDb" to p.floorDb,
                        "overVoice" to p.overVoice, "cut" to p.cut,
                        "playing" to playing(),
                        "echoCanceller" to _info.value?.echoCanceller,
                        "mic" to _mic.value.wire,
                        "screen" to p.screen,
                    ), 30_000L)
                    // Компьютер уже закрыл разговор.
                    if (r.get("errorCode").str == "no_talk") {
                        ended("Разговор закончился на компьютере")
                        // Returning stops reading the queue, so later phrases are never sent.
                        return
                    }
                    if (r.get("ok").bool != true) {
                        AppLog.w("Talk", "phrase ${p.n}: ${r.get("errorCode").str}")
                    }
                    // Any reply ends the attempts, even one that is not ok; only exceptions are
                    // retried.
                    break
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    AppLog.w("Talk", "phrase ${p.n}: ${e.message}")
                    // Up to 15 tries with 1 s between them, and each call can take up to 30 s.
                    if (attempt == 15) {
                        // Эта фраза потеряна, следующие идут.
                        _notice.value = "Фраза не дошла до компьютера «$machineName» — скажите ещё раз"
                        break
                    }
                    delay(1_000)
                }
            }
        }
    }

    private companion object
}
