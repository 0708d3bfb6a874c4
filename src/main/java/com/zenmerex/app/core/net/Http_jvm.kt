package com.zenmerex.app.core.net

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response

suspend fun Response.appendTo(part: File, at: Long, progress: (Long) -> Unit): Long {
    // Дозаписывает тело ответа в [part] с позиции [at]; прогресс сообщается
    // примерно каждый мегабайт и в конце. Возвращает итоговый размер файла.
    var have = at
    // Starts at zero, not at: resuming from 5 MB reports after the first chunk.
    var lastReport = 0L
    RandomAccessFile(part, "rw").use { out ->
        out.setLength(have)
        out.seek(have)
        val input = body!!.byteStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buf)
            if (read < 0) break
            out.write(buf, 0, read)
            have += read
            if (have - lastReport >= 1024 * 1024) {
                progress(have)
                lastReport = have
            }
        }
    }
    progress(have)
    return have
}
