package com.zenmerex.app.core.assistants

/**
 * Грамматический род, в котором описание ассистента говорит о нём.
 *
 * Таблица — пары мужских и женских форм; в тексте они ищутся как целые слова.
 */
object PersonaGender {

    enum class Gender { Feminine, Masculine }

    private val pairs: List<Pair<String, String>> = listOf(
        "понял" to "поняла",
        "узнал" to "узнала",
        "запомнил" to "запомнила",
        "записал" to "записала",
        "сделал" to "сделала",
        "сказал" to "сказала",
        "проверил" to "проверила",
        "забыл" to "забыла",
        "нашёл" to "нашла",
        "посмотрел" to "посмотрела",
        "рад" to "рада",
        "готов" to "готова",
        "уверен" to "уверена",
        "согласен" to "согласна",
        "занят" to "занята",
    )

    /**
     * The letter lookarounds keep "понял" from matching the start of "поняла"; without them every
     * feminine form would also count as masculine.
     */
    private val masculine = Regex(
        "(?<![\\p{L}])(" + pairs.joinToString("|") { it.first } + ")(?![\\p{L}])",
        RegexOption.IGNORE_CASE,
    )

    private val feminine = Regex(
        "(?<![\\p{L}])(" + pairs.joinToString("|") { it.second } + ")(?![\\p{L}])",
        RegexOption.IGNORE_CASE,
    )

    /** Род, явно заявленный в тексте; null, если не заявлен или заявлены оба. */
    fun declared(text: String): Gender? {
        // Stems match anywhere, so "женщина" or "мужской" count; a text naming both genders
        // declares neither.
        val f = Regex("девушк|женщин|женск", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val m = Regex("парень|мужчин|мужск", RegexOption.IGNORE_CASE).containsMatchIn(text)
        return when {
            f && !m -> Gender.Feminine
            m && !f -> Gender.Masculine
            else -> null
        }
    }

    /**
     * Говорит ли текст в роде, ПРОТИВНОМ заявленному. Возвращает текст
     * предупреждения с первыми чужеродными словами — или null, если всё согласовано.
     * Если род нигде не заявлен явно, смешанным считаем сам факт наличия и
     * мужских, и женских форм.
     */
    fun warning(text: String): String? {
        // Отрицания вида не «понял» не считаются формами самого ассистента.
        val clean = Regex("не\\s+[«\"„]\\s*\\p{L}+\\s*[»\"“]", RegexOption.IGNORE_CASE).replace(text, " ")
        val mFound = masculine.findAll(clean).map { it.value }.distinct().toList()
        val fFound = feminine.findAll(clean).map { it.value }.distinct().toList()
        // Gender is read from the cleaned text, so quoted negated words cannot declare it either.
        val declared = declared(clean)

        val foreign = when (declared) {
            Gender.Masculine -> fFound
            Gender.Feminine -> mFound
            // With no declared gender, a text written wholly in one gender is never flagged; only
            // a mix is.
            null -> if (mFound.isNotEmpty() && fFound.isNotEmpty()) mFound + fFound else emptyList()
        }
        if (foreign.isEmpty()) return null

        // Only the first three distinct words are listed, masculine before feminine when no gender
        // is declared.
        val list = foreign.take(3).joinToString(", ") { "«$it»" }
        return when (declared) {
            Gender.Feminine -> "В описании ассистентки есть мужские формы: $list. Лучше поправить — она будет говорить о себе так же."
            Gender.Masculine -> "В описании ассистента есть женские формы: $list. Лучше поправить — он будет говорить о себе так же."
            null -> "В описании смешан род: $list. Лучше выбрать один — ассистент говорит о себе так же, как написано здесь."
        }
    }
}
