package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class Talk(
    private val client: HappierClient,
    private var machineName: String,
    private var machineId: String,
) {
    private val _phase = MutableStateFlow<MachineTalk.Phase>(MachineTalk.Phase.Unavailable)

    /** Phase last reported by the machine; shown whenever the mic is not hearing. */
    @Volatile private var nodePhase: MachineTalk.Phase = MachineTalk.Phase.Unavailable

    private val _info = MutableStateFlow<TalkAudio.Info?>(null)
    private val _mic = MutableStateFlow(TalkAudio.MicMode.entries.first())

    private var phrasesSent = 0

    /** Signalled to send a heartbeat before the 700 ms wait runs out. */
    private val beat = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var hearing = false

    /** Played phrases: (say id, first frame, frame count). */
    private val written = ArrayList<Triple<Int, Long, Int>>()
    @Volatile private var writtenFrames: Long = 0
    @Volatile private var playStartedAt: Long = 0
    @Volatile private var playRate: Int = 0

    /**
     * Reports to the machine whether audio is playing, where it is and whether the mic is hearing.
     */
    private suspend fun heartbeat(talkId: String) {
        // Starts at rest, so nothing is sent until audio plays or the mic hears.
        var last: Pair<Boolean, Boolean> = false to false
        while (_phase.value != MachineTalk.Phase.Ended) {
            val cur = (writtenFrames > 0) to hearing
            val atRest = !cur.first && !cur.second
            // Nothing playing or heard and nothing changed since the last report: skip it.
            if (!(atRest && cur == last)) {
                try {
                    val r = client.machineRpc(machineId, "zenmerex.talk.audio", jsonOf(
                        "talkId" to talkId,
                        "playing" to playing(),
                        "hearing" to cur.second,
                        "sent" to phrasesSent,
                        "echoCanceller" to _info.value?.echoCanceller,
                        "mic" to _mic.value.wire,
                    ), timeoutMs = 15_000)
                    // The machine no longer knows this talk.
                    if (r["errorCode"].str == "no_talk") {
                        ended("Разговор закончился на компьютере"); return
                    }
                    // Updated only after a successful call, so a failed report is retried even
                    // when at rest.
                    last = cur
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    AppLog.w("Talk", "heartbeat: ${e.message}")
                }
            }
            // A beat wakes the loop early; a closed channel stops the heartbeat.
            if (withTimeoutOrNull(700) { beat.receiveCatching() }?.isClosed == true) return
        }
    }

    /** Where the agent is reading. */
    private fun playing(): JsonElement {
        if (writtenFrames == 0L) return JsonNull
        // Elapsed milliseconds converted to a frame position, e.g. 1500 ms at 48000 Hz gives frame
        // 72000; clamped so it never goes below zero.
        val now = ((System.currentTimeMillis() - playStartedAt) * playRate / 1000).coerceAtLeast(0L)
        val cur = synchronized(written) {
            // Ranges are half-open, so a frame on a phrase boundary belongs to the later phrase.
            written.lastOrNull { (_, start, size) -> now in start until start + size }
                // Playback has not reached the first phrase yet: report its start.
                ?: written.firstOrNull()?.takeIf { now < it.second }?.let { Triple(it.first, now, 0) }
        } ?: return JsonNull
        return jsonOf(
            "say" to cur.first,
            "at" to max(0L, now - cur.second).toDouble() / playRate,
        )
    }

    /** Long-polls the machine for talk events and handles them. */
    private suspend fun poll(talkId: String) {
        var cursor = 0
        var fails = 0
        while (_phase.value != MachineTalk.Phase.Ended) {
            val r = try {
                // The call timeout is twice the server wait, so a full long-poll does not fail as
                // a timeout.
                client.machineRpc(machineId, "zenmerex.talk.events",
                    jsonOf("talkId" to talkId, "from" to cursor, "waitMs" to 20_000), timeoutMs = 40_000)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Network hiccup ≠ death of talk: only after five failures in a row we end it.
                if (++fails >= 5) { ended("Связь с компьютером «$machineName» пропала"); return }
                delay(1_000); continue
            }
            // Any reply resets the count, so only consecutive failures end the talk.
            fails = 0
            // Unlike network errors, a reply without ok ends the talk at once.
            if (r["ok"].bool != true) { ended("Разговор закончился на компьютере"); return }
            for (raw in r["events"].arr.orEmpty()) {
                MachineTalk.parseEvent(raw)?.let { handle(it) }
            }
            // Without next the cursor stays put and the same events are asked for again.
            cursor = r["next"].long?.toInt() ?: cursor
        }
    }

    private fun showPhase() {
        if (_phase.value != MachineTalk.Phase.Ended && _phase.value != MachineTalk.Phase.Unavailable) {
            // Hearing overrides the machine's phase; Ended and Unavailable are never replaced
            // here.
            _phase.value = if (hearing) MachineTalk.Phase.Hearing else nodePhase
        }
    }
}
