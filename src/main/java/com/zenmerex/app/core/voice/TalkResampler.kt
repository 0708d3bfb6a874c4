package com.zenmerex.app.core.voice

import kotlin.math.roundToInt

/** Turns float samples at [rate] into 16-bit samples at [to] by averaging each group of inputs. */
class TalkResampler(rate: Int, to: Int = 16000) {
    /**
     * E.g. 48000 to 16000 gives step 3.0, so each output averages three inputs.
     */
    private val step = rate.toDouble() / to
    private var acc = 0.0
    private var count = 0
    private var taken = 0L
    private var next = step

    fun push(input: FloatArray, n: Int = input.size): ShortArray {
        val out = ShortArray((n / step).toInt() + 2)
        var o = 0
        for (i in 0 until n) {
            acc += input[i]; count++; taken++
            if (taken >= next) {
                // Averages beyond ±1.0 are clamped to the 16-bit range rather than wrapped.
                out[o++] = (acc / count * 32767).roundToInt().coerceIn(-32768, 32767).toShort()
                acc = 0.0; count = 0; next += step
            }
        }
        return out.copyOf(o)
    }
}
