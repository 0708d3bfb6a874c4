package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.platform.nowMs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Рейтинг Кинопоиска из XML-информера rating.kinopoisk.ru: оценка и число голосов.
 *
 * Кэш в памяти и в файле переживает перезапуск. Удача живёт неделю, пустой ответ сутки.
 * Упавший запрос не кэшируется вовсе.
 */
class KinopoiskRatings(
    private val file: File? = null,
    private val fetch: suspend (String) -> ByteArray = { url ->
        Http.getBytes(url, headers = mapOf("User-Agent" to "ZenmeRex/1.0 (https://zenmerex.example; contact@example.com) Films"))
    },
    private val now: () -> Long = ::nowMs,
) {
    private val kept = LinkedHashMap<String, Entry>()
    private var read = false

    /** Рейтинг или null: у фильма его нет, либо информер не ответил. */
    suspend fun get(kinopoiskId: Long): KinopoiskRating? {
        val key = kinopoiskId.toString()
        // The entry is stamped with the time the request started, not when it finished.
        val t = now()
        val warm = synchronized(kept) {
            load()
            // A cached "no rating" stays fresh for a day and a real rating for a week. Older
            // entries fall through to a new request.
            kept[key]?.takeIf { t - it.at < if (it.value == null) DAY else WEEK }
        }
        if (warm != null) return warm.value

        val xml = try {
            fetch("https://rating.kinopoisk.ru/$kinopoiskId.xml").decodeToString()
        } catch (e: Exception) {
            // Упавший запрос — не «фильм без рейтинга»: его не кэшируем.
            if (e is CancellationException) throw e
            AppLog.w("Movies", "the rating informer did not answer", e)
            return null
        }
        val rating = parse(xml)
        // Пустота кэшируется, а не только удача.
        synchronized(kept) {
            // Removing the key first moves a rewritten entry to the end of the insertion order.
            // Eviction then drops the entry written longest ago.
            kept.remove(key)
            kept[key] = Entry(t, rating)
            // Вытесняем по порядку записи.
            while (kept.size > KEEP) kept.remove(kept.keys.first())
            save()
        }
        return rating
    }

    /** Читает кэш из файла один раз. */
    private fun load() {
        if (read) return
        // The flag is set before parsing, so a broken or missing file is read only once. Later
        // calls start from an empty cache.
        read = true
        val f = file ?: return
        if (!f.isFile) return
        // If the file is corrupt, entries read before the failure stay and the rest are skipped.
        runCatching {
            (HJson.parseToJsonElement(f.readText()) as JsonArray).forEach {
                val o = it as? JsonObject ?: return@forEach
                fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
                val k = s("k") ?: return@forEach
                val at = s("at")?.toLongOrNull() ?: return@forEach
                val r = s("r")
                kept[k] = Entry(at, r?.let { rating ->
                    KinopoiskRating(rating, s("v")?.toLongOrNull())
                })
            }
        }
    }

    private fun save() {
        val f = file ?: return
        runCatching {
            f.parentFile?.mkdirs()
            f.writeText(JsonArray(kept.map { (k, e) ->
                JsonObject(buildMap {
                    put("k", JsonPrimitive(k))
                    // Both times and votes are stored as strings. load reads them back with
                    // toLongOrNull.
                    put("at", JsonPrimitive(e.at.toString()))
                    e.value?.let {
                        put("r", JsonPrimitive(it.rating))
                        it.votes?.let { v -> put("v", JsonPrimitive(v.toString())) }
                    }
                })
            }).toString())
        }
    }

    private class Entry(val at: Long, val value: KinopoiskRating?)

    companion object {
        private const val DAY = 24L * 60 * 60 * 1000
        private const val WEEK = 7L * DAY

        /** Сколько записей держит кэш. */
        const val KEEP = 300

        // <kp_rating num_vote="…">8.668</kp_rating>: число голосов необязательно.
        private val KP = Regex("""<kp_rating(?:\s+num_vote="(\d+)")?\s*>\s*(\d{1,2}(?:\.\d+)?)\s*</kp_rating>""")

        fun parse(xml: String): KinopoiskRating? {
            val m = KP.find(xml) ?: return null
            val r = m.groupValues[2].toDoubleOrNull() ?: return null
            // The pattern allows up to 99, so only values in (0, 10] are accepted.
            if (r <= 0 || r > 10) return null
            // Округляем до одной цифры после запятой.
            val one = (kotlin.math.round(r * 10) / 10.0)
            return KinopoiskRating(one.toString(), m.groupValues[1].toLongOrNull())
        }
    }
}
