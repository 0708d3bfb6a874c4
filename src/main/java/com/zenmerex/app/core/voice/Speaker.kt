package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Reads text aloud through a machine: the client sends the words, the
 * machine voices them and the audio is played as it arrives.
 */
class Speaker(
    private val newPlayer: () -> AudioPlayer,
    private val scope: CoroutineScope,
) {
    sealed interface State {
        data object Idle : State

        /** [speaking] turns on once the first piece has been played. */
        data class Busy(
            val key: String,
            val speaking: Boolean,
            /** The chat this read speaks for (null outside a chat). */
            val sessionId: String? = null,
            /** The account whose machine is voicing it. */
            val accountId: String? = null,
        ) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** What the last reading cost on the machine, keyed by the reading
     *  it belongs to. Null until a read reports its metrics. */
    private val _metrics = MutableStateFlow<Pair<String, MachineTts.Metrics>?>(null)
    val metrics: StateFlow<Pair<String, MachineTts.Metrics>?> = _metrics

    private var job: Job? = null

    /**
     * Written from the IO job and read from the thread calling [stop].
     */
    @Volatile
    private var player: AudioPlayer? = null

    /** Identifies the reading the job in flight belongs to. [stop] and
     *  a fresh [speak] both retire it, so a finished reading knows not
     *  to reset the state of a newer one. */
    @Volatile
    private var operation: Any? = null

    /** The owner of a proactive reading, if one is playing.
     *  [stopAutomatic] compares against this owner, not the visible
     *  state's key. */
    @Volatile
    private var automaticOwner: Any? = null

    /**
     * Read [text] on [machineId] and play it as it arrives. [key] names
     * the content being read so the caller can tell which of its
     * readings is the one playing.
     *
     * [onError] gets a human sentence and [onUnavailable] the machine's
     * status; the caller puts it where the user will see it.
     *
     * @param sessionId the chat the words came from, if this reading is
     * for a chat.
     */
    fun speak(
        client: HappierClient,
        machineId: String,
        key: String,
        text: String,
        voiceId: String? = null,
        readAll: Boolean = false,
        seed: Int? = null,
        stress: Boolean = true,
        onUnavailable: (MachineTts.Status) -> Unit,
        onError: (String) -> Unit,
        sessionId: String? = null,
        /** Non-null for a proactive reading: it does not interrupt a
         *  reading it does not own, and [stopAutomatic] only ends the
         *  speaking this owner itself started. */
        automaticOwner: Any? = null,
    ) {
        // A reading with no owner always goes ahead. A proactive one may replace only a reading
        // started by the same owner, or run when nothing is busy.
        if (automaticOwner != null && state.value is State.Busy && this.automaticOwner !== automaticOwner) {
            // A proactive reading never interrupts another one; it is
            // dropped, not queued.
            return
        }
        // The old job is retired before the new token is set. Its `finally` then sees a different
        // `operation` and leaves the new state alone.
        stop()
        NowPlaying.interrupt()
        // A fresh object, compared with `===`, so each call gets an identity no other call can
        // match.
        val request = Any()
        operation = request
        // A plain reading stores null here, so an earlier owner's [stopAutomatic] can no longer
        // stop it.
        this.automaticOwner = automaticOwner
        // The reading is attributed to the client's account.
        val account = Accounts.idOf(client.creds)
        _state.value = State.Busy(key, speaking = false, sessionId = sessionId, accountId = account)

        job = scope.launch(Dispatchers.IO) {
            // The player is created inside the job, on the IO dispatcher, once for each reading.
            val p = SpeechAudioPlayer(newPlayer())
            player = p
            var remote: String? = null
            // Set once everything was sent to the player: nothing is
            // left to cancel on the machine.
            val finished = AtomicBoolean(false)
            var played = 0
            // Set once an error is reported, so the silent-reading
            // message below does not report a failure twice.
            var failed = false
            val told: (String) -> Unit = { message ->
                failed = true
                AppLog.w("Voice", message)
                onError(message)
            }
            try {
                AppLog.i("Voice", "speak $key on $machineId: ${text.length} chars")
                // This local `job` shadows the field. It is the machine's id for the reading, not
                // a coroutine. Null means the machine refused the text, and its status is then
                // fetched for the caller.
                val job = try {
                    MachineTts.speak(client, machineId, text, voiceId, readAll, seed, stress)
                } catch (unavailable: MachineTts.TtsUnavailable) {
                    AppLog.w("Voice", "speak: $machineId unavailable (${unavailable.state})")
                    onUnavailable(MachineTts.Status(unavailable.state))
                    return@launch
                }
                if (job == null) {
                    AppLog.w("Voice", "speak: $machineId did not take the text")
                    onUnavailable(MachineTts.status(client, machineId))
                    return@launch
                }
                remote = job
                AppLog.i("Voice", "speak: job $job")
                // Records the machine's metrics of each read.
                val measured = { r: MachineTts.Read ->
                    r.metrics?.let { _metrics.value = key to it }
                    r
                }
                val sent = playAhead(
                    read = { from -> measured(MachineTts.read(client, machineId, job, from)) },
                    player = p,
                    onSpeaking = {
                        played++
                        _state.value =
                            State.Busy(key, speaking = true, sessionId = sessionId, accountId = account)
                    },
                    onError = told,
                ) { from -> MachineTts.read(client, machineId, job, from, 0L) }
                // Everything has reached the player.
                if (sent) finished.set(true)
                // Only a live reading is drained: if Stop cancelled us,
                // the player is about to be stopped.
                if (isActive) p.drain()
                AppLog.i("Voice", "speak: $played pieces played, all sent=${finished.get()}")
                // `isActive` keeps a cancelled reading from claiming the machine sent no sound.
                if (isActive && played == 0 && !failed) {
                    // A reading that played nothing and reported no error
                    // still tells the user.
                    told("Озвучка прервалась: компьютер не прислал звука — попробуйте ещё раз")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that Stop is never reported to the user as a
                // failure.
                throw e
            } catch (e: Exception) {
                told("Озвучка прервалась: " + (e.message ?: "нет связи с компьютером"))
            } finally {
                p.stop()
                // A newer `speak` may already have put its own player here; only this job's player
                // is cleared.
                if (player === p) player = null
                val stale = remote
                if (stale != null && !finished.get()) {
                    // A reading not fully sent is cancelled on the machine,
                    // even when this job itself was cancelled.
                    withContext(NonCancellable) { MachineTts.cancel(client, machineId, stale) }
                }
                // Clear only for this reading: a newer `speak` may have
                // taken the state and must not be reset by this one
                // finishing.
                if (operation === request) {
                    operation = null
                    this@Speaker.automaticOwner = null
                    _state.value = State.Idle
                }
            }
        }
    }

    /**
     * `operation` is cleared before the cancel, so the cancelled job's `finally` skips its state
     * reset. Idle is set here at once instead of waiting for that job.
     */
    fun stop() {
        operation = null
        automaticOwner = null
        job?.cancel()
        job = null
        // The audio is stopped directly, because cancelling the job only takes effect at a
        // suspension point and does not halt playback already under way.
        player?.stop()
        _state.value = State.Idle
    }

    /**
     * End a proactive reading without touching a reading begun since:
     * stops only a reading [owner] itself started.
     */
    fun stopAutomatic(owner: Any) {
        // Owners are compared by identity. A stale owner whose reading was replaced does nothing.
        if (automaticOwner === owner) stop()
    }
}

suspend fun playAhead(
    read: suspend (Int) -> MachineTts.Read,
    player: AudioPlayer,
    onSpeaking: () -> Unit,
    onError: (String) -> Unit,
    secondNanos: Double = 1e9,
    dryNanos: Long = 300_000_000,
    pollMs: Long = 100,
    // Необязательное первое чтение: по его длительности оценивается запас доставки.
    probeRead: (suspend (Int) -> MachineTts.Read)? = null,
): Boolean = coroutineScope {
    val pieces = Channel<MachineTts.Chunk>(Channel.UNLIMITED)
    val lead = AtomicLong(0)
    val fetched = AtomicBoolean(false)
    // Полученное, но ещё не проигранное аудио, в микросекундах.
    val held = AtomicLong(0)

    var sentAll = false
    var speechEndsAt = 0L // mono-nanos: к этому моменту плеер доиграет.

    fun play(chunk: MachineTts.Chunk) {
        held.addAndGet(-(chunk.seconds * 1_000_000.0).toLong())
        onSpeaking()
        // If the player is already idle, timing restarts from now. E.g. a 0.5 s chunk then ends
        // 0.5e9 ns later.
        speechEndsAt = max(speechEndsAt, System.nanoTime()) + (chunk.seconds * secondNanos).toLong()
        player.play(chunk.pcm, chunk.rate)
    }

    val fetching = launch {
        try {
            var from = 0
            var probe = probeRead
            var deliveryLead = 0.0
            while (isActive) {
                val firstRead = probe
                val r = if (firstRead != null) {
                    probe = null
                    val started = System.nanoTime()
                    val result = firstRead(from)
                    // Запас доставки = время пробного чтения + 0.1 с, в пределах 0.25–1.0 с.
                    val fetchNanos = System.nanoTime() - started
                    // E.g. a 0.4 s probe gives 0.5 s; a 0.05 s probe gives 0.15, raised to 0.25.
                    deliveryLead = (fetchNanos.toDouble() / secondNanos + 0.1)
                        .coerceIn(0.25, 1.0)
                    result
                } else {
                    read(from)
                }
                // Требуемый запас наперёд в микросекундах; после конца ответа он не нужен.
                lead.set(
                    if (r.done) 0
                    else (maxOf(r.lead, deliveryLead) * 1_000_000.0).toLong()
                )
                for (chunk in r.chunks) {
                    held.addAndGet((chunk.seconds * 1_000_000.0).toLong())
                    pieces.send(chunk)
                }
                from += r.chunks.size
                if (r.done) {
                    r.error?.let { onError("Озвучка прервалась: ${it.take(120)}") }
                    r.warning?.let { onError(it) }
                    sentAll = true
                    break
                }
            }
        } catch (e: CancellationException) {
            // Rethrow so cancellation is not reported as a voice error.
            throw e
        } catch (e: Exception) {
            onError("Озвучка прервалась: ${e.message ?: "нет связи с компьютером"}")
        } finally {
            fetched.set(true)
            // Closing ends the playing loop once the queue drains.
            pieces.close()
        }
    }

    while (isActive) {
        val ghost = speechEndsAt - System.nanoTime()
        // With more than dryNanos still queued in the player, wait only until that margin runs
        // out; otherwise block for the next chunk.
        if (ghost > dryNanos) {
            // Ждём следующую порцию не дольше, чем до порога dryNanos; 1 мс — защита от холостого цикла.
            val interruptible = select<ChannelResult<MachineTts.Chunk>?> {
                pieces.onReceiveCatching { it }
                onTimeout(max(1L, (ghost - dryNanos) / 1_000_000L)) { null }
            }
            // On timeout, loop to recompute the remaining time, so the blocking branch and its
            // hold-back take over.
            if (interruptible == null) continue
            val chunk = interruptible.getOrNull() ?: break
            play(chunk)
        } else {
            val chunk = pieces.receiveCatching().getOrNull() ?: break
            // Придерживаем порцию, пока удержанного и ещё звучащего меньше требуемого запаса.
            while (isActive && !fetched.get()) {
                // Hold back only while fetching runs; once it finishes nothing more will arrive to
                // build the margin.
                val queued = (maxOf(0L, speechEndsAt - System.nanoTime())
                    .toDouble() / secondNanos * 1_000_000.0).toLong()
                // E.g. lead 500000 µs, held 200000, queued 100000: wait pollMs and check again.
                if (held.get() + queued < lead.get()) delay(pollMs) else break
            }
            play(chunk)
        }
    }

    // sentAll is set by the fetching coroutine; join before reading it.
    fetching.join()
    sentAll
}
