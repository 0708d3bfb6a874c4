package com.zenmerex.desktop

import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Файл на диске, запечатанный защитой платформы.
 *
 * Формат: `[HAD1|HAP1][байты]`. `HAD1` — содержимое под защитой данных Windows, `HAP1` — как есть,
 * с правами доступа только для владельца.
 */
internal class SealedFile(private val file: File) {

    private val windows = PlatformInfo.isWindows

    /** Содержимое, если найдено и читается, иначе null. */
    fun read(): ByteArray? {
        if (!file.exists()) return null
        val raw = file.readBytes()
        // Files shorter than the mark are treated as absent.
        if (raw.size < MARK_LEN) return null
        // The mark is read as ASCII. It is written as UTF-8, which gives the same four bytes for
        // these ASCII marks.
        val mark = raw.copyOfRange(0, MARK_LEN).toString(Charsets.US_ASCII)
        val sealed = raw.copyOfRange(MARK_LEN, raw.size)
        return when (mark) {
            // A Windows-sealed file can't be opened on another platform, and a failed unprotect
            // also gives null instead of throwing.
            HAD1 -> if (windows) runCatching { Crypt32Util.cryptUnprotectData(sealed) }.getOrNull() else null
            HAP1 -> sealed
            else -> null
        }
    }

    /** Запечатать и записать. Ошибка записи выпадает как есть. */
    fun write(data: ByteArray) {
        file.parentFile?.mkdirs()
        val mark = (if (windows) HAD1 else HAP1).toByteArray(Charsets.UTF_8)
        val sealed = if (windows) Crypt32Util.cryptProtectData(data) else data
        val out = mark + sealed
        // Bytes go to a side file and are moved over the target, so readers see either the old or
        // the new contents.
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(out)
        // На POSIX оставляем чтение и запись только владельцу.
        if (!windows) {
            runCatching {
                // Access for everyone is cleared first, then restored for the owner alone. The
                // owner-only calls don't revoke access for others.
                tmp.setReadable(false, false)
                tmp.setReadable(true, true)
                tmp.setWritable(false, false)
                tmp.setWritable(true, true)
            }
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun delete() {
        file.delete()
    }

    private companion object {
        const val HAD1 = "HAD1"
        const val HAP1 = "HAP1"
        const val MARK_LEN = 4
    }
}
