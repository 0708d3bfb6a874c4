package com.zenmerex.app.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Сохраняет трейс необработанного исключения в файл и при следующем запуске
 * переносит сохранённые репорты в [AppLog].
 */
object CrashLog {
    private const val PREFIX = "last-crash"
    private const val PIECE = 400
    /** Сколько строк трейса (после разбиения на куски) попадает в лог. */
    const val MAX_LINES = 60

    // Предел размера файла репорта в символах.
    private const val MAX_CHARS = 64 * 1024

    /**
     * Пишет [e] в файл `last-crash[-process].txt` в [dir]: заголовок со временем,
     * версией, процессом и потоком, затем трейс.
     */
    fun write(
        dir: File,
        version: String,
        thread: String,
        e: Throwable,
        now: Long = System.currentTimeMillis(),
        process: String? = null,
    ) {
        // If the directory cannot be created, writeText throws, and install swallows that.
        dir.mkdirs()
        val where = if (process == null) "" else "процесс $process · "
        val header =
            "${SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(Date(now))} · " +
                "$version · ${where}поток $thread"
        // Each process gets its own file, e.g. process "sync" writes last-crash-sync.txt. A later
        // crash in the same process overwrites the earlier one, and the header plus trace are cut
        // to MAX_CHARS.
        File(dir, "$PREFIX${process?.let { "-$it" } ?: ""}.txt")
            .writeText((header + "\n" + e.stackTraceToString()).take(MAX_CHARS))
    }

    /**
     * Переносит все сохранённые репорты в лог (старейший первым) и удаляет файлы.
     * Возвращает `true`, если хоть один репорт был непустым.
     */
    fun report(dir: File, closed: Boolean = true): Boolean {
        // listFiles returns null for a missing directory. orEmpty then makes report return false.
        val files = dir.listFiles { f -> f.name.startsWith(PREFIX) && f.name.endsWith(".txt") }
            .orEmpty().sortedBy { it.lastModified() }
        var any = false
        for (f in files) {
            // A file that cannot be read counts as empty. It is still deleted and is skipped.
            val lines = runCatching { f.readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }
            // Deleting before logging means each report is logged at most once.
            f.delete()
            if (lines.isEmpty()) continue
            any = true
            val head = if (closed) "приложение закрылось с ошибкой: "
                else "необработанная ошибка в прошлом запуске: "
            AppLog.w("Crash", head + lines.first())
            // The first line is the header. Each later line is split into 400-character pieces,
            // e.g. 1000 characters gives 3 pieces, and at most 60 pieces are logged per file.
            lines.drop(1)
                .flatMap { it.trimEnd().chunked(PIECE) }
                .take(MAX_LINES)
                .forEach { AppLog.w("Crash", it) }
        }
        return any
    }
}
