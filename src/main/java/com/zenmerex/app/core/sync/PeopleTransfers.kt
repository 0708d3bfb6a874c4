package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.writeReplacing
import java.io.File

/**
 * Disk bookkeeping for native People uploads/downloads: small JSON state
 * records plus the sealed-body files of those jobs.
 *
 * All state lives under [dir]: `up/` for resumable uploads (body + state
 * under a hashed name) and `down/` for partial download files.
 */
internal class PeopleTransfers(private val dir: File) {

    /** Resumable-upload state. */
    data class Up(
        val session: String,
        val key: String,
        val sha256: String,
        val size: Long,
        val piece: Int?,
        val upload: String? = null,
        /** Stable resume identity for this upload slot. */
        val slot: String = "",
        val plain: String? = null,
        val meta: String? = null,
    )

    // Hex of the first 16 bytes of the SHA-256 of [key].
    private fun hash(key: String) =
        Crypto.sha256(key.encodeToByteArray()).take(16).joinToString("") {
            (it.toInt() and 0xff).toString(16).padStart(2, '0')
        }

    /** Disk slot for the sealed upload body. */
    fun sealed(slot: String): File =
        File(File(dir, "up").also { it.mkdirs() }, hash(slot) + ".sealed")

    /**
     * Shares the hashed base name with sealed(slot), so drop(slot) removes both files of one
     * upload.
     */
    private fun state(slot: String): File =
        File(File(dir, "up").also { it.mkdirs() }, hash(slot) + ".json")

    /** Parse one state file; corruption is "no state", never an exception. */
    private fun loadNamed(name: String): Up? = runCatching {
        // A missing file, bad JSON or an absent required field throws, and runCatching turns that
        // into null.
        val o = HJson.parseToJsonElement(File(File(dir, "up"), "$name.json").readText())
        Up(
            o["session"].str!!,
            o["key"].str!!,
            o["sha256"].str!!,
            o["size"].long!!,
            o["piece"].long?.toInt(),
            o["upload"].str,
            o["slot"].str.orEmpty(),
            o["plain"].str,
            o["meta"].str,
        )
    }.getOrNull()

    /**
     * The slot is also stored inside the record because file names are hashes and matching filters
     * on the slot.
     */
    fun save(slot: String, up: Up) {
        writeReplacing(
            state(slot),
            jsonOf(
                "session" to up.session,
                "key" to up.key,
                "sha256" to up.sha256,
                "size" to up.size,
                "piece" to up.piece,
                "upload" to up.upload,
                "slot" to slot,
                "plain" to up.plain,
                "meta" to up.meta,
            ).toString().encodeToByteArray(),
            ".part",
        )
    }

    /**
     * A record stored with no slot field reads back as "", so it takes the slot it was looked up
     * by.
     */
    fun load(slot: String): Up? = loadNamed(hash(slot))?.let {
        if (it.slot.isEmpty()) it.copy(slot = slot) else it
    }

    /**
     * Saved states whose slot starts with [prefix], or whose state file is
     * older than [olderThanMs].
     */
    fun matching(prefix: String?, olderThanMs: Long? = null, now: Long = System.currentTimeMillis()): List<Up> =
        File(dir, "up").listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { f ->
            loadNamed(f.name.removeSuffix(".json"))?.takeIf {
                (prefix != null && it.slot.startsWith(prefix)) ||
                    (olderThanMs != null && now - f.lastModified() > olderThanMs)
            }
        }

    /**
     * Files that do not exist are skipped without error.
     */
    fun drop(slot: String) {
        sealed(slot).delete()
        state(slot).delete()
    }


    /** Partial download body for [blob]. */
    fun part(sessionId: String, blob: String): File =
        File(File(dir, "down").also { it.mkdirs() }, hash("$sessionId/$blob") + ".part")

    /** Deletes down/ files not modified for more than [olderThanMs]. */
    fun sweepDown(olderThanMs: Long, now: Long = System.currentTimeMillis()) {
        // listFiles returns null when down/ does not exist, and then nothing is deleted.
        File(dir, "down").listFiles { f -> now - f.lastModified() > olderThanMs }
            ?.forEach { it.delete() }
    }
}
