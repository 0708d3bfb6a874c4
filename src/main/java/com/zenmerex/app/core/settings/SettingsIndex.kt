package com.zenmerex.app.core.settings

/**
 * Общий поиск по настройкам: одна модель [Entry], одна функция ранжирования [search].
 */
object SettingsIndex {
    sealed interface Target {
        /** Настройка внутри нашего app-composer'а: [page] — id страницы, [sub] — таб/секция. */
        data class App(val page: String, val sub: String? = null) : Target

        /**
         * Настройка приложения ассистента: [session] — id сессии настроек,
         * [page] — id страницы/ветки.
         */
        data class Assistant(val session: String, val page: String) : Target
    }

    data class Entry(
        /** То, что набирает юзер и что он видит: заголовок настройки. */
        val title: String,
        /** Цепочка разделов до настройки — «Ассистент → Клавиатуры → свайп». */
        val path: List<String>,
        val target: Target,
        /** Сырые слова заголовков/разделов, незаметные на экране, но понятные юзеру. */
        val words: List<String> = emptyList(),
    ) {
        /** Где лежит для показа под названием: «Ассистент → Клавиатуры → свайп». */
        val where: String get() = path.joinToString(" → ")
    }

    /** "Тёмная Тема" та же, что "тёмная тема": нижний регистр + ё→е + пунктуация→пробел. */
    fun norm(s: String): String =
        s.lowercase().map { if (it == 'ё') 'е' else if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("").split(' ').filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Ранг (по уменьшению релевантности): заголовок начинается с запроса → каждое слово
     * запроса — префикс части заголовка → префикс слова заголовка или скрытого слова →
     * совпадение с учётом слов пути. Записи, где не каждое слово запроса нашлось, отбрасываются.
     * Равные ранги — ближе к корню (короче путь), потом короче заголовок.
     */
    fun search(entries: List<Entry>, query: String, limit: Int = 40): List<Entry> {
        val q = norm(query)
        // A query of only punctuation or spaces normalizes to empty and returns nothing instead of
        // matching every entry.
        if (q.isEmpty()) return emptyList()
        // norm leaves single spaces between words, so no part is empty.
        val parts = q.split(' ')
        return entries.mapNotNull { e ->
            val t = norm(e.title)
            val tw = words(e.title)
            val h = e.words.flatMap { words(it) }
            val path = e.path.flatMap { words(it) }
            val all = tw + h + path
            // Every query part must prefix some title, hidden or path word, or the entry is
            // dropped.
            if (!parts.all { p -> all.any { it.startsWith(p) } }) return@mapNotNull null
            val rank = when {
                // Compares whole normalized strings, so "темн т" ranks 0 for "Тёмная тема".
                t.startsWith(q) -> 0
                parts.all { p -> tw.any { it.startsWith(p) } } -> 1
                parts.all { p -> (tw + h).any { it.startsWith(p) } } -> 2
                else -> 3
            }
            // Duplicates by title and target are removed after sorting, so the best-ranked copy
            // survives and duplicates never use up the limit.
            Triple(e, rank, e.path.size)
        }.sortedWith(compareBy({ it.second }, { it.third }, { it.first.title.length }))
            .map { it.first }.distinctBy { it.title to it.target }.take(limit)
    }

    private fun words(s: String) = norm(s).split(' ')
}
