package com.zenmerex.app.core.emoji

/**
 * Категории и набор эмодзи для клавиатуры. Строка таблицы = `emoji <tab> name <tab>
 * keywords <tab> skin-tone variants через пробел (пусто, если их нет)`, заголовки групп
 * `@<id> <label>`. Пустые строки и строки с `#` пропускаются.
 */
class EmojiCatalog(
    val groups: List<Group>,
) {
    class Group(val id: String, val title: String, val items: List<Emoji>)

    class Emoji(
        val text: String,
        val name: String,
        val words: String,
        val tones: List<String>,
    ) {
        // Собрано лениво: поиск перебирает все эмодзи на каждый запрос, нельзя
        // пересобирать слова каждый раз.
        internal val nameWords: List<String> by lazy { words(name) }
        internal val index: List<String> by lazy { nameWords + words(words) }
    }

    /** Все эмодзи в порядке групп. */
    private val all: List<Emoji> by lazy { groups.flatMap { it.items } }

    /** text/tone -> entry, чтобы отрисовка делала один lookup вместо поиска по группам. */
    private val byText: Map<String, Emoji> by lazy {
        buildMap {
            for (e in all) {
                // A later put with the same key replaces the earlier one, so if a tone string
                // repeats another key, the entry listed later in the catalog wins. Tones map to
                // their base entry.
                put(e.text, e)
                for (t in e.tones) put(t, e)
            }
        }
    }

    /** Презентация для всех строк каталога. */
    val presentation: EmojiPresentation by lazy {
        EmojiPresentation.of(all.asSequence().map { it.text })
    }

    fun find(text: String): Emoji? = byText[text]

    /** Длина самого длинного ключа каталога (текст или тон). */
    internal val longest: Int by lazy { byText.keys.maxOfOrNull { it.length } ?: 0 }

    /**
     * API поиска. Каждое слово запроса должно хоть на чём-то совпасть. Результаты
     * сортируются по весу совпадения, при равенстве недавние идут выше.
     */
    fun search(query: String, limit: Int = 120, recent: List<String> = emptyList()): List<Emoji> {
        val wanted = words(query)
        if (wanted.isEmpty()) return emptyList()
        // Recent strings that are tone variants resolve to their base entry. Strings not in the
        // catalog are dropped.
        val recency = recent.mapNotNull(::find).toSet()
        // sortedWith is stable, so ties in both score and recency keep catalog order. The limit
        // applies after sorting.
        return all
            .mapNotNull { e -> score(wanted, e)?.let { e to it } }
            .sortedWith(
                compareByDescending<Pair<Emoji, Int>> { it.second }
                    .thenByDescending { it.first in recency },
            )
            .map { it.first }
            .take(limit)
    }

    /**
     * Null rejects the entry. Otherwise each query word adds 3, 2 or 1. For example, "red he"
     * against the name "red heart" gives 3 + 1 = 4.
     */
    private fun score(wanted: List<String>, e: Emoji): Int? {
        var total = 0
        for (w in wanted) {
            total += when {
                e.nameWords.contains(w) -> 3 // точное слово в имени
                // index starts with nameWords, so in practice this branch catches exact keyword
                // matches.
                e.index.contains(w) -> 2 // точное слово в имени/ключевых словах
                e.index.any { it.startsWith(w) } -> 1 // префикс слова
                else -> return null // каждое слово обязано совпасть
            }
        }
        return total
    }

    companion object {
        /** Парсит таблицу эмодзи; недостающие поля строки считаются пустыми. */
        fun parse(text: String): EmojiCatalog {
            val groups = ArrayList<Group>()
            var id: String? = null
            var title = ""
            var items = ArrayList<Emoji>()
            fun close() {
                // Items before the first `@` header have no id and are dropped. A header with no
                // rows still yields an empty group.
                id?.let { groups.add(Group(it, title, items)) }
            }
            for (line in text.lineSequence()) {
                if (line.isBlank() || line.startsWith("#")) continue
                if (line.startsWith("@")) {
                    close()
                    // "@people People and Body" gives id "people" and title "People and Body".
                    // Without a space, the title is "".
                    id = line.substring(1).substringBefore(' ')
                    title = line.substringAfter(' ', "")
                    items = ArrayList()
                    continue
                }
                val f = line.split('\t')
                // Repeated spaces give empty pieces, which are filtered out.
                val variants = f.getOrNull(3)?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
                // split always returns at least one element, so f[0] is never out of range.
                items.add(Emoji(f[0], f.getOrElse(1) { "" }, f.getOrElse(2) { "" }, variants))
            }
            close()
            return EmojiCatalog(groups)
        }

        // `ё` склеиваем с `е`, чтобы один запрос покрыл оба написания.
        internal fun words(s: String): List<String> = letterRuns(s.lowercase().replace('ё', 'е'))

        // Runs of letters and digits; everything else separates words.
        private fun letterRuns(s: String): List<String> = Regex("[\\p{L}\\p{N}]+").findAll(s).map { it.value }.toList()
    }
}
