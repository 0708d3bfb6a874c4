package com.zenmerex.app.notify

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory MessagingStyle threads for background pushes, по одному на сессию.
 */
object NotificationThreads {
    data class Line(
        val text: String,
        val at: Long,
        /** Строгий ключ дедупликации; null — сравнение по тексту последней строки. */
        val key: String? = null,
        /** Кто сказал (отображаемое имя). */
        val from: String? = null,
        /** Стабильный id автора. */
        val fromId: String? = null,
        val mine: Boolean = false,
    ) {
        /** Текст без ведущей подписи «Имя: ». */
        val words: String
            get() = from?.let { text.removePrefix("$it: ") } ?: text
    }

    /** Сколько последних реплик держим в треде: новые вытесняют старые. */
    const val MAX = 6

    /**
     * Lists are immutable and replaced whole inside compute, keeping per-session updates atomic.
     */
    private val threads = ConcurrentHashMap<String, List<Line>>()

    fun lines(sessionId: String): List<Line> = threads[sessionId] ?: emptyList()

    /**
     * Добавляет текст, если такого ещё нет. С ключом дедуплицирует строго по нему,
     * без ключа — по тексту последней строки. Возвращает итоговый тред.
     */
    fun add(
        sessionId: String, text: String, at: Long = System.currentTimeMillis(),
        key: String? = null, from: String? = null, fromId: String? = null, mine: Boolean = false,
    ): List<Line> = threads.compute(sessionId) { _, old ->
        val list = old ?: emptyList()
        // A key matches any line in the thread; without one only the last line's text counts, so
        // an older repeated text is added again.
        val dup = if (key != null) list.any { it.key == key } else list.lastOrNull()?.text == text
        // Six lines plus a new one keep the newest six; a duplicate returns the list unchanged.
        if (dup) list else (list + Line(text, at, key, from, fromId, mine)).takeLast(MAX)
    }!!

    /** Сколько раз сессию читали — инкрементируется в [clear]. */
    private val reads = ConcurrentHashMap<String, Long>()

    fun readCount(sessionId: String): Long = reads[sessionId] ?: 0L

    /** Стирает тред сессии и увеличивает счётчик чтений. */
    fun clear(sessionId: String) {
        threads.remove(sessionId)
        reads.merge(sessionId, 1L, Long::plus)
    }

    /**
     * Удаляет строки по их ключам и возвращает остаток треда.
     * Null — удалять было нечего.
     */
    fun drop(sessionId: String, keys: Set<String>): List<Line>? {
        var hit = false
        threads.computeIfPresent(sessionId) { _, list ->
            val left = list.filterNot { it.key != null && it.key in keys }
            hit = left.size != list.size
            // Returning null removes the entry, so an emptied thread vanishes and lines() gives an
            // empty list.
            left.ifEmpty { null }
        }
        // Lines without a key are never dropped.
        return if (hit) lines(sessionId) else null
    }

    /**
     * Перепечатывает уже осевшую реплику новым текстом. По ключу строка
     * остаётся на том же месте, с тем же автором и «своё»-флагом. Null — не было
     * или текст прежний.
     */
    fun retell(sessionId: String, key: String, text: String): List<Line>? {
        var hit = false
        threads.computeIfPresent(sessionId) { _, list ->
            list.map {
                // Identical text leaves hit false, so an unchanged retell returns null.
                if (it.key == key && it.text != text) {
                    hit = true
                    it.copy(text = text)
                } else it
            }
        }
        return if (hit) lines(sessionId) else null
    }
}
