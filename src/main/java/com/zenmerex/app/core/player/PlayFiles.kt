/*
 * Keeps local playback copies in dir, each named by key. keep reuses a cached copy, or else writes
 * a ".part" temp file, moves it into place and trims the directory to the KEEP newest files; a
 * decoded voice file is stored as PCM WAV, and anything else is copied as is.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.voice.ImaAdpcm
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.platform.moveReplacing
import java.io.File

/** Локальные копии проигрывания. PCM голосовых хранится как обычный WAV. */
class PlayFiles(private val dir: File) {

    /**
     * Any extension after the key matches. Temp parts and empty files count as no copy.
     */
    fun cached(id: String): File? =
        dir.listFiles { f -> f.name.startsWith(key(id) + ".") && !f.name.endsWith(".part") }
            ?.firstOrNull()?.takeIf { it.length() > 0 }

    fun keep(id: String, name: String, source: File): File {
        cached(id)?.let { return it }
        dir.mkdirs()
        // "Song.MP3" gives "mp3". No extension, or one longer than five chars, gives "bin".
        val ext = name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() && it.length <= 5 } ?: "bin"
        // Only WAV-like or unknown files up to 12 MiB are read whole and tried as ADPCM.
        val voice = (ext == "wav" || ext == "wave" || ext == "bin") && source.length() <= VOICE_MAX_BYTES
        val pcm = if (voice) ImaAdpcm.decodeWav(source.readBytes()) else null
        val out = File(dir, key(id) + "." + (if (pcm != null) "wav" else ext))
        val tmp = File(dir, out.name + ".part")
        if (pcm != null) tmp.writeBytes(pcmWav(pcm)) else source.copyTo(tmp, overwrite = true)
        // Writing to a temp file and then moving it keeps cached from returning a half-written
        // file.
        moveReplacing(tmp, out, true)
        trim()
        return out
    }

    fun clear() { dir.listFiles()?.forEach(File::delete) }

    private fun trim() {
        dir.listFiles { f -> !f.name.endsWith(".part") }
            ?.sortedByDescending(File::lastModified)
            ?.drop(KEEP)
            ?.forEach(File::delete)
    }

    companion object {
        const val KEEP = 24
        const val VOICE_MAX_BYTES = 12L * 1024 * 1024

        fun key(id: String): String = buildString {
            // The prefix is the last 24 letters or digits of id. The suffix is the low 48 bits of
            // a wrapping multiply-by-31 hash, in hex.
            var h = 1125899906842597L
            id.forEach { h = 31 * h + it.code }
            append(id.filter { it.isLetterOrDigit() }.takeLast(24)).append('-')
            append((h and 0xFFFFFFFFFFFFL).toString(16))
        }

        fun pcmWav(pcm: ImaAdpcm.Pcm): ByteArray {
            val data = pcm.samples.size * 2
            // For example, 1000 samples give 2000 data bytes after the 44-byte header, each sample
            // stored low byte first.
            val out = ByteArray(44 + data)
            PcmWav.header(data, pcm.rate).copyInto(out)
            var at = 44
            for (s in pcm.samples) {
                out[at++] = s.toByte()
                out[at++] = (s.toInt() shr 8).toByte()
            }
            return out
        }
    }
}
