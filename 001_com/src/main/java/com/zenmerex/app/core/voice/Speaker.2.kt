package com.zenmerex.app.core.voice

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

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
