package com.zenmerex.app.core.image

import kotlin.math.max
import kotlin.math.min

/**
 * Покадровый разбор GIF — для анимированных аватаров.
 *
 * Чистый Kotlin, без android-зависимостей. Кадры уменьшаются так, чтобы все вместе
 * уложились в заданный бюджет пикселей.
 */
internal class GifFrames(
    val width: Int,
    val height: Int,
    val frames: List<Pixels>,
    val delaysMs: List<Int>,
) {
    /** Больше одного кадра. */
    val animated: Boolean get() = frames.size > 1

    companion object {
        /** Это GIF, если данные начинаются с «GIF». */
        fun isGif(bytes: ByteArray): Boolean =
            bytes.size >= 6 && bytes[0].toInt() == 'G'.code && bytes[1].toInt() == 'I'.code &&
                bytes[2].toInt() == 'F'.code

        /**
         * @param maxSide предел длинной стороны кадра.
         * @param budgetPixels потолок суммы пикселей **во всех** кадрах.
         * @return `null`, если разобрать не удалось или кадров нет.
         */
        fun decode(bytes: ByteArray, maxSide: Int = 480, budgetPixels: Int = BUDGET_PIXELS): GifFrames? =
            runCatching { Reader(bytes).read(maxSide, budgetPixels) }
                .getOrNull()?.takeIf { it.frames.isNotEmpty() }

        /**
         * Предел площади логического экрана: холст `IntArray(w*h)` выделяется до любой
         * проверки кадров.
         */
        const val MAX_CANVAS_PIXELS = 2_500_000L

        /** Совокупный потолок пикселей всех кадров по умолчанию. */
        const val BUDGET_PIXELS = 8_000_000

        /** Задержки меньше этой заменяются на 100 мс. */
        private const val MIN_DELAY_MS = 20

        /** Предел числа кадров. */
        const val MAX_FRAMES = 240
    }

    private class Reader(private val b: ByteArray) {
        private var pos = 0

        private fun u8(): Int {
            // Reading past the end throws, and read treats that as a truncated tail; jumps like
            // pos += n may overshoot, and the next read then throws.
            if (pos >= b.size) throw IndexOutOfBoundsException()
            return b[pos++].toInt() and 0xFF
        }
        private fun u16(): Int = u8() or (u8() shl 8)

        /**
         * Data sub-blocks each start with a length byte; the zero length that ends the chain is
         * consumed here.
         */
        private fun skipBlocks() {
            while (true) {
                val n = u8(); if (n == 0) return; pos += n
            }
        }

        private fun table(size: Int): IntArray {
            val t = IntArray(size)
            // Palette entries are RGB triples with alpha forced opaque, so transparency comes only
            // from the control extension's index.
            for (i in 0 until size) t[i] = 0xFF000000.toInt() or
                (u8() shl 16) or (u8() shl 8) or u8()
            return t
        }

        fun read(maxSide: Int, budget: Int): GifFrames {
            if (!isGif(b)) throw IllegalStateException("not a GIF")
            pos = 6
            val w = u16(); val h = u16()
            // Нулевую или чудовищную сторону недопустимо отдавать в выделение.
            if (w <= 0 || h <= 0 || w.toLong() * h > MAX_CANVAS_PIXELS) {
                throw IllegalStateException("size")
            }
            // Bit 0x80 flags a global table of 2^(low three bits + 1) entries, so 7 gives 256; the
            // two skipped bytes follow the packed field.
            val packed = u8(); u8(); u8()
            val global = if (packed and 0x80 != 0) table(1 shl ((packed and 7) + 1)) else null

            val bodyStart = pos
            val canvas = IntArray(w * h)
            val outWidth: Int; val outHeight: Int
            // Сколько всего кадров, чтобы распределить бюджет, пока не положили ни одного:
            // иначе первые кадры расходовали бы потолок и оставили бы на остальное ничего.
            val total = countFrames().coerceIn(1, MAX_FRAMES)
            pos = bodyStart

            // Шаг прореживания: сначала длинная сторона не больше maxSide, затем растём, пока
            // все кадры вместе не уложатся в бюджет (но не дальше шага 64).
            var step = 1; var doPrevious: IntArray? = null; var delay = 100; var transparent = -1; var disposal = 0
            // Example: 1000×600, maxSide 480, 240 frames. Step 3 gives 333×200, and 66,600×240 is
            // over 8,000,000; step 4 gives 250×150, 9,000,000, still over; step 5 gives 200×120.
            while (max(w, h) / step > maxSide) step++
            while ((w / step).toLong() * (h / step) * total > budget && step < 64) step++
            outWidth = max(1, w / step); outHeight = max(1, h / step)

            val frames = ArrayList<Pixels>()
            val delays = ArrayList<Int>()
            // Only running out of bytes is caught; IllegalStateException from lzw leaves read, and
            // decode then returns null.
            try {
                while (pos < b.size && frames.size < MAX_FRAMES) {
                    when (u8()) {
                        0x21 -> {
                            val label = u8()
                            if (label == 0xF9) {
                                val sz = u8()
                                if (sz >= 4) {
                                    // Delay is in hundredths of a second, hence ×10; disposal is
                                    // bits 2..4 and the transparency flag is bit 0.
                                    val gp = u8(); delay = u16() * 10; val ti = u8()
                                    disposal = (gp shr 2) and 7
                                    transparent = if (gp and 1 != 0) ti else -1
                                    pos += sz - 4
                                } else pos += sz
                                if (sz != 0) skipBlocks()
                            } else skipBlocks()
                        }
                        0x2C -> {
                            val fx = u16(); val fy = u16(); val fw = u16(); val fh = u16()
                            if (fw <= 0 || fh <= 0 || fx + fw > w || fy + fh > h) break
                            // Кадр, который уже не укладывается в бюджет, не декодируем.
                            if ((frames.size + 1).toLong() * outWidth * outHeight > budget) break
                            val ip = u8()
                            val ct = if (ip and 0x80 != 0) table(1 shl ((ip and 7) + 1))
                                     else (global ?: IntArray(256) { 0xFF000000.toInt() })
                            val interlaced = ip and 0x40 != 0
                            val data = lzw(fw * fh)
                            // Snapshot before drawing, so disposal 3 restores the canvas as it was
                            // before this frame.
                            if (disposal == 3) doPrevious = canvas.copyOf()
                            draw(canvas, w, h, data, ct, fx, fy, fw, fh, transparent, interlaced)
                            // В список идёт уменьшенная копия холста; сам холст продолжает копить кадры.
                            frames.add(scaled(canvas, w, h, step, outWidth, outHeight))
                            delays.add(if (delay < MIN_DELAY_MS) 100 else delay)
                            when (disposal) {
                                2 -> for (y in fy until min(h, fy + fh)) for (x in fx until min(w, fx + fw))
                                         canvas[y * w + x] = 0
                                3 -> doPrevious?.copyInto(canvas)
                                else -> {}
                            }
                            // A control extension applies to the next image only, so its fields
                            // reset.
                            delay = 100; transparent = -1; disposal = 0
                        }
                        else -> break
                    }
                }
            } catch (_: IndexOutOfBoundsException) { /* усечённый хвост — берём то, что разобрали */ }
            return GifFrames(outWidth, outHeight, frames, delays)
        }

        /** Сколько кадров в файле, не разбирая их целиком — только блоки. */
        private fun countFrames(): Int {
            var n = 0
            try {
                while (pos < b.size && n < MAX_FRAMES) {
                    when (u8()) {
                        0x21 -> { u8(); skipBlocks() }
                        0x2C -> {
                            pos += 8
                            val ip = u8(); if (ip and 0x80 != 0) pos += 3 * (1 shl ((ip and 7) + 1))
                            u8(); skipBlocks()
                            n++
                        }
                        else -> return n
                    }
                }
            } catch (_: IndexOutOfBoundsException) {}
            return n
        }

        /**
         * Наложить кадр на холст: индексы палитры в цвета, прозрачный индекс пропускается,
         * всё, что за краем холста, отбрасывается.
         */
        private fun draw(
            canvas: IntArray, w: Int, h: Int, idx: ByteArray, ct: IntArray,
            fx: Int, fy: Int, fw: Int, fh: Int, transparent: Int, interlaced: Boolean,
        ) {
            // В чересстрочном порядке строки идут ступеньками — восстанавливаем их.
            val rowMap = if (!interlaced) IntArray(fh) { it } else IntArray(fh).also { m ->
                var k = 0
                // Interlaced passes start at rows 0, 4, 2, 1 with steps 8, 8, 4, 2; for fh 5
                // rowMap is [0, 4, 2, 1, 3].
                intArrayOf(0, 4, 2, 1).forEach { start ->
                    var y = start; val step = if (start == 0) 8 else if (start == 4) 8 else if (start == 2) 4 else 2
                    while (y < fh) { m[k++] = y; y += step }
                }
            }
            for (ry in 0 until fh) {
                val y = fy + rowMap[ry]
                if (y >= h) continue
                val rowBase = ry * fw
                for (rx in 0 until fw) {
                    val i = rowBase + rx
                    if (i >= idx.size) return
                    val pi = idx[i].toInt() and 0xFF
                    if (pi == transparent || pi >= ct.size) continue
                    val x = fx + rx
                    if (x < w) canvas[y * w + x] = ct[pi]
                }
            }
        }

        /**
         * Сжать полный холст до буфера кадра, беря каждую step-ю точку. При шаге 1 —
         * просто копия холста.
         */
        private fun scaled(src: IntArray, w: Int, h: Int, step: Int, ow: Int, oh: Int): Pixels {
            // Even at step 1 a copy is needed, because later frames keep changing the canvas.
            if (step == 1) return Pixels(w, h, src.copyOf())
            val out = IntArray(ow * oh)
            for (y in 0 until oh) {
                val sy = y * step * w
                val dy = y * ow
                // Nearest sampling of each block's top-left pixel; ow = w/step keeps x*step below
                // w.
                for (x in 0 until ow) out[dy + x] = src[sy + x * step]
            }
            return Pixels(ow, oh, out)
        }

        /** LZW по блокам GIF: ровно [count] индексов, остаток данных кадра пропускается. */
        private fun lzw(count: Int): ByteArray {
            val min = u8()
            // Codes are at most 12 bits; capping min at 11 keeps clear and end below 4096 with
            // room left in the table.
            if (min !in 1..11) throw IllegalStateException("lzw")
            val clear = 1 shl min; val end = clear + 1
            val prefix = IntArray(4096); val suffix = ByteArray(4096)
            for (i in 0 until clear) suffix[i] = i.toByte()
            val stack = ByteArray(4097); val out = ByteArray(count)
            var size = min + 1; var next = end + 1; var old = -1; var first = 0; var top = -1
            var bits = 0; var buf = 0; var blockLeft = 0; var n = 0
            var terminated = false

            // Читаем следующий код по 1..12 бит из LZW-потока с блоками.
            loop@ while (n < count) {
                while (bits < size) {
                    // A zero-length sub-block is the terminator and is consumed here, so no skip
                    // follows.
                    if (blockLeft == 0) { blockLeft = u8(); if (blockLeft == 0) { terminated = true; break@loop } }
                    buf = buf or (u8() shl bits); bits += 8; blockLeft--
                }
                var code = buf and ((1 shl size) - 1); buf = buf ushr size; bits -= size

                if (code == clear) { size = min + 1; next = end + 1; old = -1; continue }
                if (code == end) break
                if (old == -1) {
                    // The first code after a clear must be a literal index; anything else stops
                    // decoding.
                    if (code >= clear) break
                    out[n++] = suffix[code]; old = code; first = code; continue
                }
                val inCode = code
                // A code not yet in the table stands for the previous string plus that string's
                // first index.
                if (code >= next) { stack[++top] = first.toByte(); code = old }
                // The prefix chain yields the string backwards, hence the stack; top < 4095 bounds
                // it.
                while (code >= clear && top < 4095) { stack[++top] = suffix[code]; code = prefix[code] }
                first = suffix[code].toInt() and 0xFF; stack[++top] = first.toByte()
                // The table freezes at 4096 entries; code width grows when next reaches 2^size, up
                // to 12 bits.
                if (next < 4096) { prefix[next] = old; suffix[next] = first.toByte(); next++
                    if (next == (1 shl size) && size < 12) size++ }
                old = inCode
                while (top >= 0 && n < count) out[n++] = stack[top--]
            }
            // Дочитываем данные кадра до терминатора, если он ещё не встретился.
            if (!terminated) {
                pos += blockLeft
                while (pos < b.size) {
                    val k = u8()
                    if (k == 0) return out
                    pos += k
                }
            }
            // If the stream ended early, the unfilled tail stays 0 and draws as palette index 0.
            return out
        }
    }
}
