package com.zenmerex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets

/**
 * Защита внутренних ссылок-действий ([ACTING_HOSTS]): такая ссылка действует, только
 * если несёт секретный ключ.
 *
 * Секрет — 32 случайных байта в hex, хранится в файле с правами только для владельца.
 * Подпись — не HMAC, а строгое сравнение ключа в постоянное время.
 */
class ActionLinks(private val keyFile: File) {
    /**
     * The key is read or created on first use of sign or mayAct; a missing or malformed file gets
     * a fresh key written over it.
     */
    private val key: String by lazy { load() ?: create() }

    /** Подписать исходящую ссылку на внутреннее действие. */
    fun sign(link: String): String =
        link + (if ('?' in link) "&" else "?") + KEY_PARAM + "=" + key

    /** Хосты вне списка действий открыты без ключа, действия — только с верным ключом. */
    fun mayAct(host: String?, query: Map<String, String>): Boolean {
        // A null host is not in the set, so a link without a host passes without a key.
        if (host !in ACTING_HOSTS) return true
        val given = query[KEY_PARAM] ?: return false
        // A given key of a different length fails, and the time taken does not depend on where the
        // bytes first differ.
        return MessageDigest.isEqual(
            given.toByteArray(Charsets.US_ASCII),
            key.toByteArray(Charsets.US_ASCII),
        )
    }

    private fun load(): String? {
        val raw = runCatching { keyFile.readText().trim() }.getOrNull() ?: return null
        // Only exactly 64 lowercase hex characters count as a key; anything else is treated as
        // absent.
        return raw.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
    }

    private fun create(): String {
        // 32 bytes become 64 hex characters, the exact form load accepts.
        val fresh = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        keyFile.parentFile?.mkdirs()
        val tmp = File(keyFile.parentFile, keyFile.name + ".tmp")
        tmp.writeText(fresh)
        // Только для владельца; где POSIX-прав нет, ошибка пропускается.
        runCatching {
            Files.setPosixFilePermissions(
                tmp.toPath(), PosixFilePermissions.fromString("rw-------"),
            )
        }
        // The key is written to a temporary file and moved in one step, so a reader never sees a
        // half-written key.
        Files.move(
            tmp.toPath(), keyFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
        // Единый источник — файл: если другой процесс успел записать свой секрет, берём его.
        return load() ?: fresh
    }

    companion object {
        const val KEY_PARAM = "k"
        private const val KEY_BYTES = 32

        /** Хосты, ссылки на которые действуют только с ключом. */
        val ACTING_HOSTS: Set<String> = setOf("allow", "deny", "remote-access", "remote-access-notices")
    }
}
