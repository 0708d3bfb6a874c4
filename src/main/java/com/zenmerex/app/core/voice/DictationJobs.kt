package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.builtins.ListSerializer

/**
 * Сериализация списка [DictationJob] в JSON-блоб и бэкофф ретрая диктовки.
 */
object DictationJobs {
    private val serializer = ListSerializer(DictationJob.serializer())

    /** Нечитаемый или отсутствующий блоб даёт пустой список. */
    fun decode(json: String?): List<DictationJob> =
        json?.let { runCatching { HJson.decodeFromString(serializer, it) }.getOrNull() }
            ?: emptyList()

    /** Пустой список кодируется как null, а не "[]". */
    fun encode(jobs: List<DictationJob>): String? =
        if (jobs.isEmpty()) null else HJson.encodeToString(serializer, jobs)

    /**
     * Бэкофф ретрая диктовки: стартует с 3 с и растёт вдвое (3s → 6s → 12s → …),
     * не больше 60 с.
     */
    fun retryDelayMs(tries: Int): Long =
        minOf(60_000L, 3_000L shl (tries - 1).coerceIn(0, 5))
}
