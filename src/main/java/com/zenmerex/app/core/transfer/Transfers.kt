package com.zenmerex.app.core.transfer

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Общая логика устойчивой передачи файлов с ретраями по лестнице пауз [PAUSES].
 *
 *  - [upload]: РЕЗЮМИРУЕМАЯ отправка ЧАНКАМИ: на каждый кусок получатель отвечает
 *    позицией «продолжай с N», после неудачи позиция переспрашивается.
 *  - [download]: докачка с реальной длины файла на диске. Резюм после
 *    успешной порции НЕ тратит бюджет неудач.
 */
object Transfers {

    /** Решает, что неудача окончательная и повторять бессмысленно. */
    fun interface Final {
        fun isFinal(e: Throwable): Boolean
    }

    /** Паузы между попытками: один список питает и «сколько попыток»
     *  (его длина), и «сколько ждать». */
    val PAUSES = longArrayOf(2_000, 5_000, 10_000, 20_000, 30_000, 60_000)

    /**
     * Отправка файла кусками не больше [pieceBytes], начиная с [from].
     *
     * put(offset, bytes) → позиция «продолжай с N» или null. null принимается только
     * если весь файл ушёл одним куском с нуля, иначе — IOException без ретраев.
     * Исключение из put — ретрай после паузы из [PAUSES] с переспросом позиции у
     * получателя; [final] решает, когда крутиться бессмысленно.
     *
     * Возвращает позицию, до которой файл принят.
     */
    suspend fun upload(
        size: Long,
        open: () -> InputStream,
        sink: PieceSink,
        pieceBytes: Int,
        from: Long = 0,
        final: Final = Final { false },
        pause: suspend (Long) -> Unit = { delay(it) },
        /** Вызывается перед каждой паузой ретрая. */
        retrying: (Throwable) -> Unit = {},
        /** Сколько байт файла уже принято сервером. */
        sent: (Long) -> Unit = {},
    ): Long {
        var cursor = from
        var src: InputStream? = null
        var srcAt = 0L

        var failures = 0
        val buf = ByteArray(pieceBytes)

        return try {
            while (cursor < size) {

                // Поток переоткрывается, если позиция получателя разошлась с прочитанным.
                if (src == null || srcAt != cursor) {
                    src?.close()
                    // An IOException from skipFully is thrown outside the retry block, so upload
                    // ends at once.
                    src = open().also { skipFully(it, cursor) }
                    srcAt = cursor
                }

                // Example: size 10, pieceBytes 4, cursor 8 gives want = 2.
                val want = minOf(pieceBytes.toLong(), size - cursor).toInt()
                val n = readFully(src, buf, want)

                if (n <= 0) {
                    // Файл стал короче под курсором — слать больше нечего.
                    throw IOException("Файл изменился, пока отправлялся")
                }
                srcAt += n

                val pos = try {
                    // The buffer is reused for every piece, so the sink gets its own copy trimmed
                    // to n bytes.
                    sink.put(cursor, buf.copyOf(n))
                } catch (e: Exception) {
                    if (e is CancellationException || final.isFinal(e)) throw e
                    // Six pauses allow six retries in a row: the seventh consecutive failure
                    // rethrows. Any accepted piece resets the count.
                    if (++failures > PAUSES.size) throw e
                    retrying(e)
                    pause(PAUSES[failures - 1])
                    // If the position query fails, the same cursor is retried. If the receiver
                    // reports another position, the cursor moves there and the stream is reopened
                    // at the top of the loop.
                    cursor = sink.position(cursor) ?: cursor
                    continue
                }
                // Счётчик неудач сбрасывается после каждого принятого куска.
                failures = 0
                // A null position is accepted only when one piece from offset zero covered the
                // whole file.
                cursor = pos ?: if (cursor == 0L && n.toLong() == size) {
                    // Получатель не умеет резюмировать, но весь файл ушёл одним куском.
                    size
                } else {
                    // Получатель не умеет резюмировать, а файл не влез в один кусок.
                    throw IOException("Сервер устарел и не принимает файлы по частям")
                }
                sent(cursor)
            }
            cursor
        } finally {
            // The stream is closed on every exit, including cancellation.
            src?.close()
        }
    }

    /**
     * Докачка в [part]. Точка возобновления — реальная длина файла на диске.
     * [fetch] получает эту длину и возвращает true, если скачивание завершено.
     *
     * Любое исключение — ретрай с паузой из [PAUSES], пока [final] не решит, что
     * это бесполезно, или не кончатся попытки. Если файл подрос, неудача
     * не тратит бюджет ретраев.
     */
    suspend fun download(
        part: File,
        size: Long?,
        fetch: suspend (resumeAt: Long) -> Boolean,
        final: Final = Final { false },
        pause: suspend (Long) -> Unit = { delay(it)},
        retrying: (Throwable, Long) -> Unit = { _, _ -> },
        progress: (Long) -> Unit = {},
    ) {
        var failures = 0

        while (true) {
            val resumeAt = if (part.isFile) part.length() else 0L
            // With no known size, the download finishes only when fetch returns true.
            if (size != null && resumeAt >= size) return
            try {
                val done = fetch(resumeAt)
                progress(part.length())
                if (done || (size != null && part.length() >= size)) return
                // A fetch that returns without error and adds bytes restores the full retry budget;
                // one that adds nothing counts as a failure.
                if (part.length() > resumeAt) failures = 0
                else throw IOException("Сервер закрыл ответ, не прислав данных")
            } catch (e: Exception) {
                if (e is CancellationException || final.isFinal(e)) throw e
                // Резюм сдвинулся вперёд — бюджет неудач начинается заново.
                if (part.isFile && part.length() > resumeAt) failures = 0

                if (++failures > PAUSES.size) throw e
                // The callback receives the length of the coming pause.
                retrying(e, PAUSES[failures - 1])
                pause(PAUSES[failures - 1])
            }
        }
    }

    private fun skipFully(input: InputStream, n: Long) {
        var left = n
        while (left > 0) {
            val s = input.skip(left)
            when {
                s > 0L -> left -= s
                // skip may return 0 before end of stream, so one byte is read to tell a stall from
                // end of file.
                input.read() >= 0 -> left--
                else -> throw IOException("Файл стал короче, пока отправлялся")
            }
        }
    }

    private fun readFully(input: InputStream, buf: ByteArray, want: Int): Int {
        var got = 0
        while (got < want) {
            val r = input.read(buf, got, want - got)
            // Fewer than want bytes come back only at end of stream.
            if (r < 0) break
            got += r
        }
        return got
    }

    /** Приёмник кусков для [upload]. */
    interface PieceSink {
        /**
         * Положить чанк на [offset] и вернуть позицию «продолжай с N» —
         * где получатель встал — или null, если резюма нет.
         */
        suspend fun put(offset: Long, bytes: ByteArray): Long?

        /** Спрашивает позицию пустым put; при любой ошибке — null. */
        suspend fun position(offset: Long): Long? =
            runCatching { put(offset, ByteArray(0)) }.getOrNull()
    }
}
