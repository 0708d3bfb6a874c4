package com.zenmerex.app.core.update

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * «Что обновилось» — очистка заметок канала от HTML-комментариев и сведение к тексту
 * для показа.
 */
object UpdateNotes {

    /** Заглушка для версии без собственного описания. */
    const val NONE: String = "Описание этой версии появится в истории изменений."

    // HTML-блоки <!-- ... -->. Ленивый ввод + DOT_MATCHES_ALL: несколько комментариев
    // в одной строке (и многострочный пункт) вырезаются каждый своим парным закрытием.
    private val MARK = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

    /**
     * Вырезает `<!-- ... -->` и тримит. Возвращает **null**, если после среза ничего
     * вообще не осталось.
     */
    fun clean(raw: String?): String? {
        if (raw == null) return null
        // Trimming runs after the cut, so spaces left around removed comments are dropped as well.
        val s = MARK.replace(raw, "").trim()
        // A string made only of comments or whitespace gives null, not an empty string; for
        // example "<!-- x -->  " gives null.
        return s.ifEmpty { null }
    }

    /** Узел канала → очищенный текст «что обновилось» или null. */
    fun ofNode(app: UpdateChannel.Entry?): String? = clean(app?.notes)
}
