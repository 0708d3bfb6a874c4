package com.zenmerex.app.core.net

import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Оценка часов сервера по заголовку HTTP `Date`.
 *
 * Каждый ответ даёт диапазон возможного сдвига часов сервера относительно локальных:
 * [sample] сужает диапазон, [offset] берёт его середину, [now] — время по часам сервера.
 */
class RelayClock(private val local: () -> Long = { System.currentTimeMillis() }) {

    /**
     * Диапазон возможного сдвига часов сервера относительно локальных.
     */
    private data class Window(val lo: Long, val hi: Long)

    /** null — мнения ещё нет. */
    private val window = MutableStateFlow<Window?>(null)

    /**
     * Мнение из одного ответа: [t0] — когда ушёл запрос, [t1] — когда пришёл ответ,
     * [date] — его заголовок "Date".
     *
     * Если новый диапазон не пересекается с накопленным, накопленный заменяется новым.
     */
    fun sample(t0: Long, t1: Long, date: String?) {
        val serverMs = date?.let { parseHttpDate(it) } ?: return
        // слишком медленный ответ или t1 раньше t0 — оценка только врёт
        if (t1 < t0 || t1 - t0 > SLOW_ANSWER_MS) return
        // сервер поставил Date между t0 и t1; +1 с — Date с точностью до секунды
        val lo = serverMs - t1
        val hi = serverMs + 1000 - t0
        window.update { cur ->
            if (cur == null) Window(lo, hi)
            else {
                val nlo = maxOf(cur.lo, lo)
                val nhi = minOf(cur.hi, hi)
                // Disjoint ranges mean one of the clocks jumped, so the older opinion is dropped
                // for the newest.
                if (nlo <= nhi) Window(nlo, nhi) else Window(lo, hi)
            }
        }
    }

    /**
     * Сколько добавить к локальному времени, чтобы получить время сервера: середина окна.
     * 0, если мнения ещё нет.
     */
    val offset: Long
        get() = window.value?.let { (it.lo + it.hi) / 2 } ?: 0L

    /**
     * Сейчас — по часам сервера.
     */
    fun now(): Long = local() + offset

    companion object {
        /**
         * Ответы медленнее этого не используем: оценка по ним слишком широкая.
         */
        const val SLOW_ANSWER_MS = 15_000L

        private val MONTHS =
            listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        /**
         * Разбор даты в формате IMF-fixdate: "Sun, 06 Nov 1994 08:49:37 GMT".
         * null — если заголовок в другом формате.
         */
        fun parseHttpDate(s: String): Long? = try {
            // Tokens are weekday, day, month, year, time, GMT; repeated spaces are tolerated and
            // the weekday is not checked.
            val p = s.trim().split(' ').filter { it.isNotEmpty() }
            if (p.size != 6 || p[5] != "GMT") null
            else {
                val month = MONTHS.indexOf(p[2])
                if (month < 0) null
                else {
                    val t = p[4].split(':').map { it.toInt() }
                    if (t.size != 3) null
                    else LocalDateTime.of(
                        p[3].toInt(), month + 1, p[1].toInt(), t[0], t[1], t[2],
                    ).toEpochSecond(ZoneOffset.UTC) * 1000
                }
            }
        } catch (e: Throwable) {
            // Non-numeric fields or out-of-range values such as month day 32 end here as null.
            null
        }

        /** Origin адреса: схема, хост и порт в нижнем регистре. */
        fun originOf(url: String): String {
            // Without a scheme separator after the first character, the whole string is the key.
            val s = url.indexOf("://").takeIf { it > 0 } ?: return url.lowercase()
            val e = url.indexOfAny(charArrayOf('/', '?', '#'), s + 3).takeIf { it > 0 } ?: url.length
            return url.substring(0, e).lowercase()
        }

        /** Часы по origin. */
        private val clocks = MutableStateFlow<Map<String, RelayClock>>(emptyMap())

        fun of(url: String): RelayClock {
            val key = originOf(url)
            clocks.value[key]?.let { return it }
            // The key is checked again inside update, so a clock added meanwhile is kept, not
            // replaced.
            clocks.update { it[key]?.let { _ -> it } ?: (it + (key to RelayClock())) }
            return clocks.value.getValue(key)
        }

        /**
         * Without a Date header it does nothing.
         */
        fun sample(url: String, t0: Long, t1: Long, date: String?) {
            if (date != null) of(url).sample(t0, t1, date)
        }
    }
}
