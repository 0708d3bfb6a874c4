package com.zenmerex.app.core.voice

/** Ids доступных моделей бэка — единый источник порядка, ярлыков и подсказок. */
object SttModels {

    /** Порядок в пикере; неизвестные ids уходят в конец. */
    private val ORDER = listOf("gigaam-v3", "tiny", "base", "small", "medium", "large-v3-turbo", "large-v3")

    /**
     * Unknown ids rank 100, after every known one, and sortedBy is stable, so they keep input
     * order. E.g. ["x", "tiny", "gigaam-v3", "tiny"] gives ["gigaam-v3", "tiny", "x"].
     */
    fun ordered(ids: Collection<String>): List<String> = ids.distinct().sortedBy {
        ORDER.indexOf(it).let { i -> if (i < 0) 100 else i }
    }

    /**
     * Unknown ids are shown as the raw id, so a title is never empty for a non-empty id.
     */
    fun title(id: String): String = when (id) {
        "gigaam-v3" -> "GigaAM-v3"
        "tiny" -> "Whisper tiny"
        "base" -> "Whisper base"
        "small" -> "Whisper small"
        "medium" -> "Whisper medium"
        "large-v3-turbo" -> "Whisper large-v3-turbo"
        "large-v3" -> "Whisper large-v3"
        else -> id
    }

    /**
     * Подсказка «когда выбирать». Время — ориентир, может плыть в обе стороны.
     */
    fun hint(id: String): String? = when (id) {
        "gigaam-v3" -> "Лучшая для чисто русской речи, словарь не использует · ~3 с"
        "tiny" -> "Самая быстрая, качество заметно ниже · <1 с"
        "base" -> "Быстрая, качество ниже small · ~1,5 с"
        "small" -> "Понимает английские термины и словарь · ~2–4 с на 20 с речи"
        "medium" -> "Точнее small, со словарём · ~11 с на 20 с речи"
        "large-v3-turbo" -> "Точная, со словарём · ~14 с на 20 с речи"
        "large-v3" -> "Самая точная и самая медленная · ~19 с"
        else -> null
    }
}
