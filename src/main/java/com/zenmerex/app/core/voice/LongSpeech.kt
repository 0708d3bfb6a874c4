package com.zenmerex.app.core.voice

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Long recording. A recording too long for one pass is cut into pieces at
// pauses, never mid-word where a pause can be found, and the pieces are heard
// in turn.
object LongSpeech {

    /** A piece runs at most nine minutes. */
    const val PIECE_MAX_MS = 540_000L
    private const val PIECE_AIM_MS = 480_000L
    private const val SEARCH_MS = 30_000L
    private const val OVERLAP_MS = 1_500L
    private const val FRAME_MS = 20
    private const val QUIET_MS = 300
    private const val PIECES_DIR = ".pieces"

    /** A piece that came back with no words. */
    class NoWords(val piece: Int, val count: Int) : Exception(
        "Часть ${piece + 1} из $count не распознана")

    /** Where the recording's samples begin, how many there are and at how
     *  many samples to a second. */
    class Sound(val at: Long, val samples: Long, val rate: Int)

    /** The recording's shape: where the sound is, how long it runs, how fast
     *  it was taken. Null if it is not a WAV we can cut. */
    fun sound(file: File, strict: Boolean = true): Sound? = runCatching {
        RandomAccessFile(file, "r").use { f ->
            val max = f.length()
            val head = ByteArray(minOf(max, 65536L).toInt())
            f.readFully(head)
            if (head.size < 12) return null
            if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF") return null
            if (String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return null
            val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            var format = 0
            var channels = 0
            var rate = 0
            var bits = 0
            var p = 12
            while (p + 8 <= head.size) {
                val tag = String(head, p, 4, Charsets.US_ASCII)
                // Chunk lengths are unsigned 32-bit.
                val len = b.getInt(p + 4).toLong() and 0xFFFFFFFFL
                val at = p + 8
                when {
                    tag == "fmt " && len >= 16 && at + 16 <= head.size -> {
                        format = b.getShort(at).toInt() and 0xFFFF
                        channels = b.getShort(at + 2).toInt()
                        rate = b.getInt(at + 4)
                        bits = b.getShort(at + 14).toInt()
                    }
                    tag == "data" -> {
                        // Strict: only 16-bit mono PCM with a known rate.
                        if (strict && (format != 1 || bits != 16 || channels != 1 || rate <= 0)) return null
                        // The data length is clipped to what the file holds, at two bytes per
                        // sample. A lax read with no rate assumes 16000.
                        return Sound(at.toLong(), minOf(len, max - at) / 2, if (rate > 0) rate else 16000)
                    }
                }
                // A chunk longer than the header read cannot be skipped within it.
                if (len > head.size) return null
                // RIFF chunks are padded to an even length.
                p = at + len.toInt() + (len.toInt() % 2)
            }
            null
        }
    }.getOrNull()

    /** The pieces [plan] gives, worked out on the IO dispatcher. */
    suspend fun planOf(file: File): List<SpeechPiece> {
        val sound = sound(file) ?: return emptyList()
        // A recording that fits is rejected here without leaving the caller's dispatcher.
        if (sound.samples <= PIECE_MAX_MS * sound.rate / 1000) return emptyList()
        return withContext(Dispatchers.IO) { plan(file) }
    }

    /**
     * The pieces a recording should be heard in, each breaking at a pause near
     * an even split of the recording. Empty when the recording already fits.
     */
    fun plan(file: File): List<SpeechPiece> {
        val s = sound(file) ?: return emptyList()
        val rate = s.rate.toLong()
        val max = PIECE_MAX_MS * rate / 1000
        if (s.samples <= max) return emptyList()
        val frame = (rate * FRAME_MS / 1000).toInt()
        val level = levels(file, s, frame)
        if (level.isEmpty()) return emptyList()
        // Levels averaged over about 300 ms.
        val half = QUIET_MS / FRAME_MS / 2
        // Prefix sums give each window's mean in constant time.
        val sums = DoubleArray(level.size + 1)
        for (i in level.indices) sums[i + 1] = sums[i] + level[i]
        val quiet = FloatArray(level.size) { i ->
            val a = max(0, i - half)
            val b = min(level.size, i + half + 1)
            ((sums[b] - sums[a]) / (b - a)).toFloat()
        }
        // The loudest tenth of the recording is speech, the quietest tenth is
        // not. A pause is anything within reach of that floor.
        val sorted = level.copyOf().also { it.sort() }
        val floor = sorted[level.size / 10]
        val speech = sorted[level.size * 9 / 10]
        // Example: floor 100 and speech 1200 give min(290, 200) = 200. The speech/6 cap keeps the
        // threshold below speech in a noisy recording.
        val pause = min(floor * 2.5f + 40f, speech / 6f)
        // Where no pause is found, the neighbouring pieces overlap, so a word
        // cut there still comes out whole in one of them.
        val overlap = OVERLAP_MS * rate / 1000
        // Each piece may gain an overlap at both ends, so cuts keep pieces within max minus two
        // overlaps. At 16000 Hz: 8,640,000 - 2 × 24,000 = 8,592,000 samples.
        val span = max - 2 * overlap
        // This is the recording length divided by eight minutes, rounded up. 20 min at 16000 Hz is
        // 19,200,000 / 7,680,000 = 2.5, so 3 pieces, averaging under the nine-minute cap and
        // leaving room to move cuts toward a pause.
        val count = ((s.samples + PIECE_AIM_MS * rate / 1000 - 1) / (PIECE_AIM_MS * rate / 1000)).toInt()
        val search = SEARCH_MS * rate / 1000
        // Piece boundaries, in samples.
        val cuts = LongArray(count + 1)
        cuts[count] = s.samples
        val shared = BooleanArray(count + 1)
        // Each cut is searched around where it should fall, at least a second
        // after the cut before it, and never so far from the end that the
        // pieces still to come cannot reach it.
        for (i in 1 until count) {
            val at = s.samples * i / count
            // A cut falls at least a second after the previous one, and late enough that the
            // pieces still to come, each at most span long, can reach the end.
            val lo = max(at - search, max(s.samples - (count - i) * span, cuts[i - 1] + rate))
            // This caps the piece at span. Where the limits conflict, hi never drops below lo.
            val hi = max(lo, min(at + search, cuts[i - 1] + span))
            val first = (lo / frame).toInt().coerceIn(0, quiet.size - 1)
            val last = (hi / frame).toInt().coerceIn(first, quiet.size - 1)
            val aim = (at / frame).toInt()
            var best = nearestPause(quiet, first, last, aim, pause)
            if (best == null) {
                best = quietest(quiet, first, last, aim)
                shared[i] = true
            }
            // This takes the middle of the chosen frame, pulled back inside lo..hi because frame
            // rounding can step outside.
            cuts[i] = (best.toLong() * frame + frame / 2).coerceIn(lo, hi)
        }
        return (0 until count).map { i ->
            SpeechPiece(
                from = if (shared[i]) max(0L, cuts[i] - overlap) else cuts[i],
                to = if (shared[i + 1]) min(s.samples, cuts[i + 1] + overlap) else cuts[i + 1],
                overlap = shared[i],
            )
        }
    }

    // The middle of the stretch below the pause level that lies nearest the
    // aim, or null if the range has none.
    private fun nearestPause(quiet: FloatArray, first: Int, last: Int, aim: Int, pause: Float): Int? {
        var best: Int? = null
        var i = first
        while (i <= last) {
            if (quiet[i] > pause) {
                i++
                continue
            }
            val start = i
            while (i <= last && quiet[i] <= pause) i++
            val middle = (start + i - 1) / 2
            // The strict comparison keeps the earlier stretch when two are equally near.
            if (best == null || abs(middle - aim) < abs(best - aim)) best = middle
        }
        return best
    }

    // The quietest frame; among frames equally quiet within half a level, the
    // one nearest the aim wins.
    private fun quietest(quiet: FloatArray, first: Int, last: Int, aim: Int): Int {
        var best = first
        for (i in first..last) {
            val q = quiet[i]
            val b = quiet[best]
            if (q < b - 0.5f || (q <= b + 0.5f && abs(i - aim) < abs(best - aim))) best = i
        }
        return best
    }

    private fun levels(file: File, s: Sound, frame: Int): FloatArray {
        // A trailing part-frame is not measured.
        val out = FloatArray((s.samples / frame).toInt())
        return RandomAccessFile(file, "r").use { f ->
            f.seek(s.at)
            val buf = ByteArray(frame * 2 * 256)
            var n = 0
            while (n < out.size) {
                val want = minOf(buf.size, (out.size - n) * frame * 2)
                var got = 0
                while (got < want) {
                    val r = f.read(buf, got, want - got)
                    if (r <= 0) break
                    got += r
                }
                val frames = got / (frame * 2)
                if (frames == 0) break
                for (k in 0 until frames) {
                    var sum = 0L
                    for (j in 0 until frame) {
                        val p = k * frame * 2 + 2 * j
                        // A sample is signed 16-bit, little-endian.
                        sum += abs(((buf[p].toInt() and 0xFF) or (buf[p + 1].toInt() shl 8)).toShort().toInt())
                    }
                    out[n++] = sum.toFloat() / frame
                }
                if (got < want) break
            }
            // A file shorter than its header claims yields only the frames actually read.
            if (n < out.size) out.copyOf(n) else out
        }
    }

    /** One piece written out as its own WAV. */
    fun cut(file: File, piece: SpeechPiece, out: File): File {
        val s = sound(file) ?: error("Запись повреждена")
        val to = minOf(piece.to, s.samples)
        val bytes = (maxOf(to - piece.from, 0L) * 2).toInt()
        RandomAccessFile(file, "r").use { f ->
            RandomAccessFile(out, "rw").use { o ->
                o.setLength(0)
                o.write(PcmWav.header(bytes, s.rate))
                // Two bytes per sample.
                f.seek(s.at + piece.from * 2)
                val buf = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    val r = f.read(buf, 0, minOf(buf.size, left))
                    if (r <= 0) break
                    o.write(buf, 0, r)
                    left -= r
                }
                // A short read: the header gets the length actually written.
                if (left > 0) {
                    o.seek(0)
                    o.write(PcmWav.header(bytes - left, s.rate))
                }
            }
        }
        return out
    }

    /**
     * Recognises a recording piece by piece: each piece is cut to a temporary
     * WAV, handed to [one] and deleted afterwards, then the texts are joined.
     * Fewer than two pieces: the whole file goes to [one].
     *
     * [done] holds texts already recognised for the first pieces; those
     * pieces are skipped. With [strict], a piece that comes back empty fails
     * the call with [NoWords].
     */
    suspend fun recognise(
        file: File,
        pieces: List<SpeechPiece>,
        done: List<String> = emptyList(),
        progress: (Int, Int) -> Unit = { _, _ -> },
        heard: (List<String>) -> Unit = {},
        strict: Boolean = false,
        one: suspend (File) -> String,
    ): String {
        if (pieces.size < 2) return one(file)
        // Texts in done beyond the number of pieces are dropped.
        val texts = done.take(pieces.size).toMutableList()
        // Every piece is written to this one file in turn, overwriting the previous piece.
        val part = File(File(file.parentFile, PIECES_DIR), file.name)
        try {
            while (texts.size < pieces.size) {
                progress(texts.size + 1, pieces.size)
                val i = texts.size
                withContext(Dispatchers.IO) {
                    part.parentFile?.mkdirs()
                    cut(file, pieces[i], part)
                }
                val text = one(part)
                if (text.isBlank() && strict) throw NoWords(i, pieces.size)
                texts += text.trim()
                // A copy is passed, so later additions never reach an earlier callback's list.
                heard(texts.toList())
            }
        } finally {
            // NonCancellable lets the temporary piece be deleted even when the coroutine was
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) { part.delete() }
        }
        return join(texts, pieces)
    }

    fun join(texts: List<String>, pieces: List<SpeechPiece>): String {
        var out = ""
        for ((i, raw) in texts.withIndex()) {
            val t = raw.trim()
            if (t.isEmpty()) continue
            out = when {
                out.isEmpty() -> t
                pieces.getOrNull(i)?.overlap == true -> glue(out, t)
                else -> "$out $t"
            }
        }
        return out
    }

    // Where two pieces overlap, their texts are glued on the words they share
    // within this many words of the junction.
    private const val JUNCTION_WORDS = 14

    internal fun glue(a: String, b: String): String {
        val aw = a.split(SPACES).filter { it.isNotEmpty() }
        val bw = b.split(SPACES).filter { it.isNotEmpty() }
        val aFrom = max(0, aw.size - JUNCTION_WORDS)
        // Words are matched in plain form, but the output keeps a's and b's words as written.
        val an = aw.subList(aFrom, aw.size).map(::plain)
        val bn = bw.take(JUNCTION_WORDS).map(::plain)
        // Two words in a row is agreement. The shared run may begin at b's
        // second word, for one half-heard word at its start.
        var bestLen = 0
        var bestA = 0
        var bestB = 0
        for (i in an.indices) {
            for (j in 0..minOf(1, bn.size - 1)) {
                var k = 0
                while (i + k < an.size && j + k < bn.size &&
                    an[i + k].isNotEmpty() && an[i + k] == bn[j + k]) k++
                if (k >= 2) {
                    // The run must reach the end of a's tail, or stop one word
                    // short where b's next word extends a's last one; and it
                    // must begin at b's first word, or at its second where a's
                    // word before the run ends with b's first one.
                    val end = an.size - (i + k) == 0 ||
                        (an.size - (i + k) == 1 && bn.getOrNull(j + k) != null &&
                            bn[j + k].startsWith(an.last()) && bn[j + k] != an.last())
                    val start = j == 0 ||
                        (an.getOrNull(i - 1) != null && an[i - 1].endsWith(bn[0]) && an[i - 1] != bn[0])
                    // The longest run wins; on a tie the one found first in a's tail is kept.
                    if (end && start && k > bestLen) {
                        bestLen = k
                        bestA = i
                        bestB = j
                    }
                }
            }
        }
        if (bestLen == 0) return "$a $b"
        // Example: a ending "we went to the" and b starting "went to the shop" share "went to
        // the", giving "... we went to the shop".
        val keep = aw.subList(0, aFrom + bestA + bestLen)
        val rest = bw.drop(bestB + bestLen)
        return (keep + rest).joinToString(" ")
    }

    private val SPACES = "\\s+".toRegex()

    private fun plain(word: String): String = buildString {
        // Matching ignores case and punctuation, and treats ё as е.
        for (c in word.lowercase()) if (c.isLetterOrDigit()) append(if (c == 'ё') 'е' else c)
    }
}
