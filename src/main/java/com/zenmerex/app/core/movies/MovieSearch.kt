package com.zenmerex.app.core.movies

import kotlin.math.abs

/**
 * Обычный (не умный) поиск по коллекции фильмов. Регистр не важен, «ё» и «э»
 * читаются как «е», в словах остаются только буквы и цифры. Хвосты вроде
 * «(2018)» в конце названия отбрасываются. Небольшие опечатки прощаются.
 */
object MovieSearch {
    // Разделители: пробельные символы, включая неразрывные.
    private const val SPACE = "\t\n\u000b\u000c\r \u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff"

    // Нормализация: нижний регистр, «ё» и «э» как «е», остаются только буквы и цифры.
    fun norm(s: String) =
        s.lowercase().replace('ё', 'е').replace('э', 'е').filter { it.isLetterOrDigit() }

    // Как norm, но «э» не трогаем.
    fun idName(s: String) =
        s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() }

    private val SPLIT = Regex("[$SPACE,]+")

    /**
     * Names split only on whitespace, unlike queries, so "a,b" stays one token "ab".
     */
    private val SPACES = Regex("[$SPACE]+")

    fun words(q: String) =
        q.split(SPLIT).map { norm(it) }.filter { it.isNotEmpty() }

    // Хвост в скобках в конце названия, например «(2018)» или «(PG-13)».
    private val BRACKETS = Regex("[$SPACE]*\\([^()]*\\)[$SPACE]*$")

    /**
     * A title made only of a bracket tail is kept unchanged.
     */
    fun article(title: String): String = title.replace(BRACKETS, "").trim().ifEmpty { title }

    fun tokens(names: Collection<String>) =
        names.flatMap { it.split(SPACES) }.map { norm(it) }.filter { it.isNotEmpty() }

    // Допуск опечаток: 0 для слов с цифрами и короче четырёх символов,
    // 1 для слов от четырёх символов, 2 — от восьми.
    private fun slack(w: String): Int =
        if (w.any { it.isDigit() } || w.length < 4) 0 else if (w.length >= 8) 2 else 1

    // Расстояние Дамерау–Левенштейна (с перестановкой соседних букв), ограниченное k:
    // если оно больше k, возвращается k + 1. При whole = false w сравнивается
    // с началом t, иначе с t целиком.
    private fun distance(w: String, t: String, k: Int, whole: Boolean): Int {
        // Длины слишком разные — без полного расчёта.
        if (t.length < w.length - k || (whole && t.length > w.length + k)) return k + 1
        var prev2 = IntArray(t.length + 1)
        var prev = IntArray(t.length + 1) { it }
        var cur: IntArray
        for (i in 1..w.length) {
            cur = IntArray(t.length + 1)
            cur[0] = i
            var rowMin = i
            for (j in 1..t.length) {
                var d = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + if (w[i - 1] == t[j - 1]) 0 else 1)
                // An adjacent swap costs 1 through the row two back, so "teh" to "the" is 1.
                if (i > 1 && j > 1 && w[i - 1] == t[j - 2] && w[i - 2] == t[j - 1]) d = minOf(d, prev2[j - 2] + 1)
                cur[j] = d
                rowMin = minOf(rowMin, d)
            }
            // Each row's minimum is never below the previous row's, so once it exceeds k the final
            // result would too.
            if (rowMin > k) return k + 1 // строка уже выше потолка — дальше незачем
            prev2 = prev
            prev = cur
        }
        // With whole false the last row's minimum lets w match any prefix of t, so "matr" against
        // "matrix" gives 0.
        return if (whole) prev[t.length] else prev.min()
    }

    enum class Match { Exact, Near, None }
    fun match(hay: String, word: String): Match {
        val w = norm(word)
        if (w.isEmpty()) return Match.None
        // norm drops spaces, so an Exact match may span words: "rwa" is found in "Star Wars".
        if (norm(hay).contains(w)) return Match.Exact
        return if (near(tokens(listOf(hay)), w)) Match.Near else Match.None
    }

    fun near(tokens: List<String>, w: String): Boolean {
        val k = slack(w)
        // Slack 0 means a word with digits or under four letters needs an exact substring.
        return k > 0 && tokens.any { distance(w, it, k, false) <= k }
    }

    /**
     * Один ли это фильм: все слова хотя бы одного имени одной стороны (с поправкой
     * на опечатки) есть среди слов имён другой стороны. Если оба года известны,
     * они не должны расходиться больше чем на год.
     */
    fun alike(aNames: List<String>, aYear: Int?, bNames: List<String>, bYear: Int?): Boolean {
        // Years 2018 and 2019 still count as alike; 2017 and 2019 do not.
        if (aYear != null && bYear != null && abs(aYear - bYear) > 1) return false
        fun within(x: List<String>, y: List<String>): Boolean {
            val yt = tokens(y)
            return x.any { nx ->
                val w = words(nx)
                w.isNotEmpty() && w.all { v -> yt.any { it == v || (slack(v).let { k -> k > 0 && distance(v, it, k, true) <= k }) } }
            }
        }
        return within(aNames, bNames) || within(bNames, aNames)
    }

    fun filter(items: List<MovieItem>, query: String): List<MovieItem> {
        val w = words(query); if (w.isEmpty()) return items
        return items.filter { m ->
            val fields = listOfNotNull(m.title, m.original, m.year?.toString(), m.director, m.cast, m.note, m.genres)
            // The fields lose their joining spaces under norm, so a query word may also span two
            // fields.
            val hay = norm(fields.joinToString(" "))
            // Lazy, so tokens are built only when some word fails the substring check.
            val tk by lazy { tokens(fields) }
            w.all { hay.contains(it) || near(tk, it) }
        }
    }
}
