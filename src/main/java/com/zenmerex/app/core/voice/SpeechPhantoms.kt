package com.zenmerex.app.core.voice

/**
 * Whisper дописывает к распознанному тексту готовые фразы из субтитров
 * («Продолжение следует», «Редактор субтитров …», «Корректор …» и т. п.),
 * которых в записи не было.
 *
 * Такие хвосты срезаются по опознавательным фразам, если они стоят в начале
 * предложения и до конца текста после них остаётся немного.
 */
object SpeechPhantoms {

    // сколько символов после маркера ещё допустимо до конца текста
    private val MARKERS = mapOf(
        "редактор субтитров" to 110,
        "субтитры сделал" to 110,
        "субтитры делал" to 110,
        "субтитры создавал" to 110,
        "субтитры подготовил" to 110,
        "субтитры предоставлены" to 110,
        "субтитры добавил" to 110,
        "субтитры подогнал" to 110,
        "subsbyanon" to 110,
        "amara.org" to 110,
        "продолжение следует" to 5,
        "спасибо за просмотр" to 4,
        "спасибо за субтитры" to 4,
        "спасибо за внимание" to 4,
        "thanks for watching" to 4,
        "thank you for watching" to 4,
    )

    private val CORRECTOR =
        Regex("[Кк]орректор [А-ЯЁA-Z]\\.\\s*[А-ЯЁA-Z][а-яёa-z]+")

    private const val TAIL_MAX = 110

    // знаки конца предложения
    private const val SENTENCE_ENDS = ".!?…"

    // сколько одинаковых предложений подряд оставляем
    private const val KEEP_REPEATS = 2

    /**
     * Схлопывает повторы и срезает хвосты-субтитры. Пустая строка, если
     * оставшийся текст написан целиком заглавными или состоит из слов промпта.
     */
    fun strip(text: String, prompt: String? = null): String {
        var t = collapseRepeats(text.trim())
        // Each cut can expose an earlier marker near the new end, so at most three cuts are made.
        repeat(3) {
            val cut = cutAt(t) ?: return@repeat
            t = t.substring(0, cut).trim()
        }
        return t.takeUnless { isCaption(it) || echoesPrompt(it, prompt) }.orEmpty()
    }

    /**
     * Реплика из трёх и более слов, собранная только из слов промпта
     * (регистр и «ё» не различаются).
     */
    fun echoesPrompt(text: String, prompt: String?): Boolean {
        if (prompt.isNullOrBlank()) return false
        val said = WORDS.split(text.lowercase().replace('ё', 'е')).filter { it.isNotEmpty() }
        if (said.size < 3) return false
        val known = WORDS.split(prompt.lowercase().replace('ё', 'е'))
            .filter { it.isNotEmpty() }
            .toHashSet()
            .also { it += "термины" }   // «термины» тоже считается словом промпта
        return said.all { it in known }
    }

    /**
     * Одинаковые предложения, идущие подряд, остаются не более KEEP_REPEATS раз.
     * Текст меньше чем из трёх предложений возвращается как есть.
     */
    fun collapseRepeats(text: String): String {
        val sentences =
            Regex("[^.!?…]+[.!?…]*\\s*").findAll(text).map { it.value }.toList()
        if (sentences.size < 3) return text
        val out = StringBuilder()
        var last = ""
        var run = 0
        for (s in sentences) {
            val key = s.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim()
            // A punctuation-only sentence has an empty key, so it is always kept and restarts the
            // run. Of three identical sentences in a row, the first two are kept.
            run = if (key.isNotEmpty() && key == last) run + 1 else 1
            last = key
            if (key.isEmpty() || run <= KEEP_REPEATS) out.append(s)
        }
        return out.toString().trim()
    }

    /** Позиция, с которой начинается хвост-субтитр, или null — повода резать нет. */
    private fun cutAt(t: String): Int? {
        val lower = t.lowercase()
        var best: Int? = null
        for ((m, tail) in MARKERS) {
            val at = lower.lastIndexOf(m)
            // The allowance counts characters after the marker's end. With 5 for «продолжение
            // следует», a trailing "..." still qualifies but six more characters do not.
            if (at >= 0 && startsSentence(t, at) && t.length - at - m.length <= tail) {
                // The earliest qualifying marker wins, so one pass drops the whole tail.
                best = minOf(best ?: at, at)
            }
        }
        CORRECTOR.findAll(t).lastOrNull()?.let {
            val at = it.range.first
            // Here the allowance is measured from the match start, so it includes the matched name
            // itself.
            if (startsSentence(t, at) && t.length - at <= TAIL_MAX) best = minOf(best ?: at, at)
        }
        return best
    }

    /** Букв не меньше пяти, и все они заглавные. */
    fun isCaption(text: String): Boolean {
        val letters = text.filter { it.isLetter() }
        // Requiring the upper and lower forms to differ rejects letters that have no case.
        return letters.length >= 5 && letters == letters.uppercase() && letters != letters.lowercase()
    }

    private fun startsSentence(t: String, at: Int): Boolean {
        var i = at - 1
        // Only plain spaces are skipped, and a marker at index 0 counts as a sentence start.
        while (i >= 0 && t[i] == ' ') i--
        return i < 0 || t[i] in SENTENCE_ENDS
    }

    private val WORDS = Regex("[^A-Za-zА-Яа-яЁё0-9]+")
}
