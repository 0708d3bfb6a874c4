package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Приватный канал обновлений. Манифест подписан Ed25519; устройство проверяет подпись
 * встроенным [PUBLIC_KEY] ДО разбора полей. Для каждого файла манифест несёт версию,
 * размер и sha256 (см. [sha256]).
 */
object UpdateChannel {
    /** Публичный ключ подписи манифеста (b64, 32 байта). */
    const val PUBLIC_KEY = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY="

    /** Базовый адрес канала обновлений. */
    const val BASE: String = "https://downloads.example/updates"

    /** Выделяет трёхзначный код из «: HTTP nnn» в тексте ошибки. */
    internal val FINAL_HTTP = Regex(": HTTP (\\d{3})")

    data class Entry(val version: String, val file: String, val size: Long, val sha256: String,
                     /** Заметки релиза; null = нет. */
                     val notes: String? = null)

    data class Manifest(val appWindows: Entry?, val appAndroid: Entry?, val nodeWindows: Entry?,
                        val generatedAt: String?,
                        /** ABI → Entry из node.android-<abi>. Пусто — нет. */
                        val nodeAndroid: Map<String, Entry> = emptyMap())

    /**
     * Сначала проверяет подпись Ed25519 над сырыми байтами манифеста ключом [publicKey],
     * и ТОЛЬКО при успехе разбирает поля.
     */
    fun parse(bytes: ByteArray, signature: String, publicKey: String = PUBLIC_KEY): Manifest {
        // A signature that is not valid base64 becomes null and is rejected with the same message
        // as a wrong signature, so decoding errors never escape from here.
        val sig = runCatching { B64.dec(signature.trim()) }.getOrNull()
        // The check covers the exact downloaded bytes, before any text decoding, so any change to
        // the manifest, even in whitespace, fails verification.
        val ok = sig != null && Crypto.ed25519Verify(B64.dec(publicKey), bytes, sig)
        if (!ok) error("Файл обновления не прошёл проверку — повторите позже")
        // JSON is decoded only after the signature check passes; a signed document that is not a
        // JSON object still throws at this cast.
        val o = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
        // schema=1: чужой/будущий контракт — отказ. Не-число → null ≠ 1 → тоже отказ.
        if ((o["schema"] as? JsonPrimitive)?.longOrNull != 1L) error("Не удалось прочитать список обновлений")
        fun e(g: String, k: String): Entry? = parseEntry(o, g, k)
        // Телефонные ноды: node.android-<abi>.
        val androidNodes = listOf("arm64", "x64").mapNotNull { a ->
            e("node", "android-$a")?.let { a to it }
        }.toMap()
        // This is computed first because the notes for nodeWindows are derived from this entry.
        val appWindows = e("appManual", "windows")
        return Manifest(
            appWindows = appWindows,
            appAndroid = e("app", "android"),
            nodeWindows = e("nodeManual", "windows")?.copy(notes = UpdateNotes.ofNode(appWindows)),
            generatedAt = (o["generatedAt"] as? JsonPrimitive)?.contentOrNull,
            nodeAndroid = androidNodes,
        )
    }

    /** Загружает и проверяет манифест канала [base]. */
    suspend fun fetch(base: String = BASE): Manifest = withContext(Dispatchers.IO) {
        // Both files are fetched before anything is checked; parse trims the signature text, so a
        // trailing newline is harmless.
        val bytes = get("$base/latest.json")
        val sig = get("$base/latest.json.sig").decodeToString()
        parse(bytes, sig)
    }

    /** Тело GET через [UpdateChannelHttp]. */
    internal fun get(url: String): ByteArray =
        UpdateChannelHttp.get(url)

    /** Скачивает [entry] в [dir]; [retrying] — при повторе, [progress] — ход загрузки. */
    suspend fun download(entry: Entry, dir: File, base: String = BASE,
                         retrying: (Throwable, Long) -> Unit = { _, _ -> },
                         progress: (Long, Long) -> Unit = { _, _ -> }): File = withContext(Dispatchers.IO) {
        UpdateChannelDownload.download(dir, entry, retrying, progress, base)
    }

    /** True, если версия-кандидат СТРОГО новее текущей. Сегменты делятся по '.' и '-';
     *  числовые сравниваются как числа (1.10 > 1.9), иначе как строки. Кандидат короче → false,
     *  текущая короче → true. */
    fun newer(candidate: String, current: String): Boolean {
        val c = candidate.split('.', '-'); val u = current.split('.', '-')
        for (i in 0 until maxOf(c.size, u.size)) {
            // For example, "1.2" is not offered over "1.2.1".
            val cs = c.getOrNull(i) ?: return false   // кандидат короче — не предлагаем
            // For example, "1.2-beta" counts as newer than "1.2".
            val us = u.getOrNull(i) ?: return true    // текущая короче — кандидат новее
            val cn = cs.toIntOrNull(); val un = us.toIntOrNull()
            // Numeric segments compare as numbers, so 10 > 9. Mixed segments compare as text, so
            // "10" < "9a".
            val cmp = if (cn != null && un != null) cn.compareTo(un) else cs.compareTo(us)
            if (cmp != 0) return cmp > 0
        }
        // Equal versions are not newer.
        return false
    }

    // Допустимое имя файла и sha256 в нижнем регистре.
    private val SAFE_NAME = Regex("[0-9A-Za-z._-]+")
    private val SHA256 = Regex("[0-9a-f]{64}")

    /** Запись манифеста group.plat → Entry, или null, если её нет, поле отсутствует,
     *  имя файла не SAFE_NAME или sha256 не hex64. */
    private fun parseEntry(o: JsonObject, group: String, plat: String): Entry? {
        val e = (o[group] as? JsonObject)?.get(plat) as? JsonObject ?: return null
        // The allowed character set rules out '/' and '\', so the name cannot contain a path
        // separator.
        val file = parseEntryStr(e, "file")?.takeIf { it.matches(SAFE_NAME) } ?: return null
        val version = parseEntryStr(e, "version") ?: return null
        val size = (e["size"] as? JsonPrimitive)?.longOrNull ?: return null
        val sha = parseEntryStr(e, "sha256")?.lowercase() ?: return null
        // An uppercase digest passes because it is lowercased first.
        if (!sha.matches(SHA256)) return null // пусто/коротко/не-hex → нет entry; регистр приводится выше
        return Entry(version, file, size, sha, UpdateNotes.clean(parseEntryStr(e, "notes")))
    }

    /** Строковое значение поля [k] или null, если его нет или это не примитив. */
    private fun parseEntryStr(e: JsonObject, k: String): String? = (e[k] as? JsonPrimitive)?.contentOrNull

    /** sha256 файла (потоком) — hex в нижнем регистре. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1 shl 18)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // The 32 digest bytes become 64 lowercase hex characters, the same form that SHA256
        // requires in the manifest.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
