/*
 * Synthesizes three short game sounds as mono 16-bit PCM and caches each one the first time it is
 * requested, and wav() wraps PCM in a WAVE byte array. Each generator allocates a buffer and fills
 * it through from(), which evaluates a function of sample index and time in seconds. Noise comes
 * from a fixed-seed linear congruential step, so every build produces the same waveform.
 */
package com.zenmerex.app.core.games

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Small sounds for the game layer, synthesized on device. */
object GameSounds {
    enum class Kind { Move, Card, Win }

    /**
     * Also used for time in from(), so wav() needs this rate for pitches to sound as computed.
     */
    const val RATE = 24_000
    private val made = HashMap<Kind, ShortArray>()

    /** Mono 16-bit PCM for [kind], generated once and cached. */
    fun pcm(kind: Kind): ShortArray = made.getOrPut(kind) {
        when (kind) {
            Kind.Move -> knock()
            Kind.Card -> brush()
            Kind.Win -> notes(listOf(660.0 to 0.14, 990.0 to 0.32), decay = 0.22)
        }
    }

    /**
     * Truncates, e.g. 0.07 s gives 1680 samples.
     */
    private fun samples(seconds: Double) = (RATE * seconds).toInt()

    private fun from(arr: ShortArray, f: (i: Int, t: Double) -> Double): ShortArray {
        for (i in arr.indices) arr[i] =
            (f(i, i.toDouble() / RATE).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        return arr
    }

    /** Knuckle on wood: a fast pitched thump behind a hint of noise. */
    private fun knock(): ShortArray {
        var seed = 7L
        return from(ShortArray(samples(0.07))) { i, t ->
            seed = seed * 6364136223846793005L + 1442695040888963407L
            // ushr keeps the value non-negative, so the remainder is 0..2000, mapped onto -1..1.
            val noise = ((seed ushr 33) % 2001 - 1000) / 1000.0
            val body = 0.55 * sin(2 * PI * 220 * t) + 0.25 * sin(2 * PI * 660 * t)
            (body * exp(-t * 70) + noise * 0.35 * exp(-i / 60.0)) * 0.35
        }
    }

    /** Cards on felt: a soft low-passed rustle. */
    private fun brush(): ShortArray {
        var seed = 11L
        var last = 0.0
        val n = samples(0.08)
        return from(ShortArray(n)) { i, _ ->
            seed = seed * 6364136223846793005L + 1442695040888963407L
            val noise = ((seed ushr 33) % 2001 - 1000) / 1000.0
            // One-pole low-pass: the weights sum to 1, so the level is kept.
            last = last * 0.82 + noise * 0.18
            val x = i.toDouble() / n
            last * sin(PI * x) * 0.5
        }
    }

    private fun notes(list: List<Pair<Double, Double>>, decay: Double): ShortArray {
        // Pairs are frequency and seconds; t restarts per note, so each note decays afresh. Win
        // gives 3360 plus 7680 samples, 11040 in all.
        val parts = list.map { (hz, s) ->
            from(ShortArray(samples(s))) { _, t ->
                (sin(2 * PI * hz * t) + 0.25 * sin(2 * PI * 2 * hz * t)) * exp(-t * 7) * decay
            }
        }
        val out = ShortArray(parts.sumOf { it.size })
        var at = 0
        for (p in parts) { p.copyInto(out, at); at += p.size }
        return out
    }

    /** Wrap mono 16-bit PCM in a 44-byte RIFF/WAVE header. */
    fun wav(pcm: ShortArray, rate: Int): ByteArray {
        val data = pcm.size * 2
        val out = ByteArray(44 + data)
        "RIFF".encodeToByteArray().copyInto(out, 0)
        // Writes n little-endian bytes of v.
        fun put(at: Int, v: Int, n: Int) { for (k in 0 until n) out[at + k] = (v ushr (8 * k)).toByte() }
        put(4, 36 + data, 4); "WAVE".encodeToByteArray().copyInto(out, 8)
        "fmt ".encodeToByteArray().copyInto(out, 12)
        // The fmt chunk is 16 bytes long, with format 1 (PCM) and one channel.
        put(16, 16, 4); put(20, 1, 2); put(22, 1, 2)
        put(24, rate, 4); put(28, rate * 2, 4); put(32, 2, 2); put(34, 16, 2)
        "data".encodeToByteArray().copyInto(out, 36); put(40, data, 4)
        for ((i, v) in pcm.withIndex()) { out[44 + 2 * i] = v.toInt().toByte(); out[45 + 2 * i] = (v.toInt() shr 8).toByte() }
        return out
    }
}
