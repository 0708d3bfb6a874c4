package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.transfer.Transfers
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Клиент канала обновлений. Манифест stable.json принимается только при верной подписи
 * Ed25519 ключом [PUBLIC_KEY]; каждый скачанный файл дополнительно сверяется по размеру
 * и sha256 из подписанного манифеста.
 */
object UpdateChannel {

    /** Базовый адрес канала обновлений. */
    const val BASE = "https://updates.example/updates"

    /** base64 публичного ключа Ed25519 для проверки подписи манифеста. */
    const val PUBLIC_KEY = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY="

    /**
     * Код HTTP в сообщении об ошибке скачивания (": HTTP {код}"). По нему 4xx, кроме 408
     * и 429, считаются окончательной ошибкой; остальное ретраится.
     */
    internal val FINAL_HTTP = Regex(": HTTP (\\d{3})")

    /** Безопасное имя файла канала: только буквы, цифры, '.', '_', '-' — без путей и не пустое. */
    private val SAFE_NAME = Regex("[0-9A-Za-z._-]+")
    private val SHA256 = Regex("[0-9a-f]{64}")

    /** Запись канала: актуальный файл + версия + sha256. */
    data class Entry(
        val version: String,
        /** Имя файла = часть URL /files/{file}. */
        val file: String,
        val size: Long,
        /** hex sha256 из подписанного манифеста (в нижнем регистре). */
        val sha256: String,
        /** Необязательная строка-описание из подписанного манифеста; пустая отбрасывается. */
        val notes: String? = null,
    )

    /** Разобранный stable.json (схема 1). Все записи каналов необязательны. */
    data class Manifest(
        val appWindows: Entry?,
        val appAndroid: Entry?,
        val nodeWindows: Entry?,
        val generatedAt: String?,
        /** Записи node/android-<arch> по ключу arch (arm64, x64). */
        val nodeAndroid: Map<String, Entry> = emptyMap(),
    )

    // ── манифест ──────────────────────────────────────────────────────────────

    /**
     * Скачивает манифест канала и его подпись и разбирает их через [parse]. Сбои сети и
     * неверный манифест — исключением.
     */
    suspend fun fetch(base: String = BASE): Manifest = withContext(Dispatchers.IO) {
        val bytes = get("$base/stable.json")
        val sig = get("$base/stable.json.sig").decodeToString()
        parse(bytes, sig)
    }

    /**
     * Проверяет подпись (ключом [publicKey]) и разбирает stable.json.
     */
    fun parse(bytes: ByteArray, signature: String, publicKey: String = PUBLIC_KEY): Manifest {
        val sig = runCatching { B64.dec(signature.trim()) }.getOrNull()
        // The signature is checked over the raw downloaded bytes before any JSON is parsed, so
        // unsigned content never reaches the parser. A failed check and a malformed base64
        // signature give the same error.
        if (sig == null || !Crypto.ed25519Verify(B64.dec(publicKey), bytes, sig)) {
            throw IllegalStateException("Файл обновления не прошёл проверку — повторите позже")
        }
        // The same verified bytes are parsed. If the top level is not an object, the cast throws.
        val o = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
        // A missing schema, a non-numeric schema or any value other than 1 rejects the whole
        // manifest.
        if ((o["schema"] as? JsonPrimitive)?.longOrNull != 1L) {
            throw IllegalStateException("Не удалось прочитать список обновлений")
        }
        // Only arm64 and x64 are read. An arch with a missing or invalid entry is left out of the
        // map and does not cause an error.
        val nodeAndroid = listOf("arm64", "x64").mapNotNull { arch ->
            parseEntry(o, "node", "android-$arch")?.let { arch to it }
        }.toMap()
        return Manifest(
            appWindows = parseEntry(o, "appManual", "windows"),
            appAndroid = parseEntry(o, "app", "android"),
            nodeWindows = parseEntry(o, "nodeManual", "windows"),
            generatedAt = (o["generatedAt"] as? JsonPrimitive)?.contentOrNull,
            nodeAndroid = nodeAndroid,
        )
    }

    // ── скачивание файла (возобновляемо) ──────────────────────────────────────
    internal fun get(url: String): ByteArray = UpdateChannelHttp.get(url)

    /**
     * Скачивает файл [entry] в [dir] через <файл>.part, с возобновлением и ретраями, затем
     * сверяет размер и sha256. Если в [dir] уже лежит верный файл, он отдаётся сразу.
     * Совпало → .part переименовывается в файл и отдаётся; не совпало → .part удалён и
     * IOException. [retrying] получает каждую повторную попытку, [progress] — (принято,
     * всего) байт.
     */
    suspend fun download(
        entry: Entry,
        dir: File,
        base: String = BASE,
        retrying: (Throwable, Long) -> Unit = { _, _ -> },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val target = File(dir, entry.file)
        // A file already in place that matches the signed size and hash is reused without any
        // network access.
        if (target.isFile && target.length() == entry.size && sha256(target) == entry.sha256) return@withContext target
        // A stale target is removed so the rename below does not land on an old file.
        target.delete()
        val part = File(dir, "${entry.file}.part")
        // A part longer than the signed size cannot be a prefix of the right file, so the download
        // restarts from zero.
        if (part.length() > entry.size) part.delete()
        Transfers.download(
            part = part,
            size = entry.size,
            fetch = { from ->
                UpdateChannelHttp.downloadInto(
                    "$base/files/${entry.file}", part, from, entry.file, entry.size, progress,
                ) >= entry.size
            },
            final = { e ->
                // 4xx (кроме 408 таймаута и 429 рейт-лимита) = дальше ретраить бессмысленно.
                val code = FINAL_HTTP.find(e.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
                code != null && code in 400..499 && code != 408 && code != 429
            },
            retrying = retrying,
        )
        progress(part.length(), entry.size)
        // Size and hash both come from the signed manifest. The rename happens only when both
        // match.
        if (part.length() == entry.size && sha256(part) == entry.sha256) {
            if (!part.renameTo(target)) error("Не удалось переименовать ${part.name}")
            return@withContext target
        }
        // The bad part is removed so the next attempt does not resume from corrupt bytes.
        part.delete()
        throw IOException("${entry.file}: файл обновления повреждён — скачаю заново")
    }

    // ── sha256 ────────────────────────────────────────────────────────────────

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // The result is lowercase hex with two digits per byte, for example 0x0a becomes "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ── сравнение версий ──────────────────────────────────────────────────────

    /**
     * true, если [candidate] строго новее [current]: сегменты через '.' и '-', числовые
     * сравниваются как числа, остальные — как строки.
     */
    fun newer(candidate: String, current: String): Boolean {
        val a = candidate.split('.', '-')
        val b = current.split('.', '-')
        for (i in 0 until maxOf(a.size, b.size)) {
            // If the candidate runs out first with an equal prefix, it is not newer: "1.2" vs
            // "1.2.1" gives false, "1.2.1" vs "1.2" gives true.
            val x = a.getOrNull(i) ?: return false
            val y = b.getOrNull(i) ?: return true
            val c = when {
                // Segments are compared numerically, so "1.10" beats "1.9". Non-numeric segments
                // are compared as strings, so "1.0-beta" beats "1.0-alpha".
                x.toIntOrNull() != null && y.toIntOrNull() != null -> x.toInt().compareTo(y.toInt())
                else -> x.compareTo(y)
            }
            if (c != 0) return c > 0
        }
        return false
    }

    // ── разбор stable.json ───────────────────────────────────────────────────

    private fun JsonObject.entry(k: String): JsonObject? {
        // A value that is not an object counts as absent.
        val v = this[k] ?: return null
        if (v !is JsonObject) return null
        return v
    }
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

    /**
     * Any missing or invalid field drops only this entry, so one bad platform never rejects the
     * signed manifest.
     */
    private fun parseEntry(o: JsonObject, group: String, platform: String): Entry? {
        val parent = o.entry(group) ?: return null
        val e = parent.entry(platform) ?: return null
        val file = e.str("file") ?: return null
        // The name becomes both a path under dir and a URL segment, so "/", "\" and the empty
        // string are rejected.
        if (!SAFE_NAME.matches(file)) return null
        val version = e.str("version") ?: return null
        val size = e.long("size") ?: return null
        val sha = e.str("sha256") ?: return null
        // Lowercasing first lets uppercase hex pass and matches the lowercase output of sha256().
        val shaLower = sha.lowercase()
        if (!SHA256.matches(shaLower)) return null
        // A blank notes string is stored as null.
        return Entry(version, file, size, shaLower, e.str("notes")?.takeIf { it.isNotBlank() })
    }
}
