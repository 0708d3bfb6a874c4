package com.zenmerex.desktop.node

import java.io.File

/**
 * Признак недокачанной загрузки модулей: модуль считается недокачанным,
 * если в его `module.json` стоит `"resume": true`; по файлам таких модулей
 * строится отпечаток, который меняется при изменении размера или времени файлов.
 */
object ModuleDownloads {
    private val MODULES = listOf("stt", "tts", "memory")
    private val MARK = Regex("\"resume\"\\s*:\\s*true")

    /** Отпечаток всех недокачанных модулей; если таких нет — null. */
    fun signature(cliHome: File): Long? {
        var sig = 17L
        var any = false
        for (id in MODULES) {
            val dir = File(cliHome, "zenmerex-$id")
            // A missing or unreadable module.json counts as not resuming.
            val resuming = runCatching { MARK.containsMatchIn(File(dir, "module.json").readText()) }.getOrDefault(false)
            if (!resuming) continue
            any = true
            runCatching {
                dir.walkTopDown().filter { it.isFile }.forEach { f ->
                    sig = sig * 31 + f.length() * 1_000_003 + f.lastModified()
                }
            }
        }
        // A failed walk still leaves the module counted, with whatever was summed before the
        // failure.
        return if (any) sig else null
    }
}
