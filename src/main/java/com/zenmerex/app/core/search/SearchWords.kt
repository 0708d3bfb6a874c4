package com.zenmerex.app.core.search

/** The word model for search: tokenizing, folding, querying and stemming. */
object SearchWords {

    /**
     * How much longer a word may be than its stem and still count as a form of it.
     * Used by [Term.matches].
     */
    const val STEM_REACH = 4

    /** Shortest stem worth keeping; words no longer than this are never stemmed. */
    private const val MIN_STEM = 4

    /** Search folding: letter case, the ё→е rule and Latin accents. */
    fun fold(c: Char): Char {
        // Lowercasing first lets Ё and uppercase accented letters reach the rules below.
        val f = c.lowercaseChar()
        return when {
            f == 'ё' -> 'е'
            // Latin accent folding.
            f in 'À'..'ſ' -> LATIN[f] ?: f
            else -> f
        }
    }

    private val LATIN: Map<Char, Char> = buildMap {
        val from = "àáâãäåāăąçćĉċčďđèéêëēĕėęěĝğġģĥħìíîïĩīĭįıĵķĺļľŀłñńňņ" +
            "òóôõöøōŏőŕŗřśŝşšţťŧùúûüũūŭůűųŵýÿŷźżž"
        val to = "aaaaaaaaacccccddeeeeeeeeegggghhiiiiiiiiijklllllnnnnooooooooorrrsssstttuuuuuuuuuuwyyyzzz"
        // Characters pair by index, so from and to must stay equal in length and aligned.
        for (i in from.indices) put(from[i], to[i])
    }

    fun isWordChar(c: Char): Boolean = c.isLetterOrDigit()

    /**
     * Walks the words of [text], handing over each folded word with its
     * character range `[start, end)`. The single definition of what a word is.
     */
    inline fun words(text: String, each: (word: String, start: Int, end: Int) -> Unit) {
        var i = 0
        val n = text.length
        while (i < n) {
            // Word characters are tested before folding; folding only shapes the handed-over word.
            if (!isWordChar(text[i])) { i++; continue }
            val start = i
            while (i < n && isWordChar(text[i])) i++
            // Allocate only the word.
            each(buildString(i - start) { for (k in start until i) append(fold(text[k])) }, start, i)
        }
    }

    /** Distinct folded words of [text]. */
    fun wordSet(text: String): Set<String> = HashSet<String>().also { set -> words(text) { w, _, _ -> set.add(w) } }

    /**
     * Query terms: each word with its stem, when the stem differs and is long enough.
     * Distinct; order follows the query.
     */
    fun terms(query: String): List<Term> {
        val out = mutableListOf<Term>()
        words(query) { w, _, _ ->
            val t = Term(w, stem(w).takeIf { it != w && it.length >= MIN_STEM })
            // Duplicates are skipped by a linear scan, so the first occurrence fixes the order.
            if (out.none { seen -> seen == t }) out.add(t)
        }
        return out
    }

    /**
     * Ranges of the words of [text] that match [terms] — so any text (a tool-call
     * bubble, a tag) can be brightened, not just the active note.
     */
    fun marks(text: String, terms: List<Term>): List<IntRange> {
        if (terms.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        words(text) { w, start, end -> if (terms.any { it.matches(w) }) out.add(start until end) }
        return out
    }

    /**
     * The text around the first mark. [before] is measured in characters, and moved
     * forward to a word boundary so the cut never starts mid-word. Marks shift with
     * the slice; those outside it are dropped.
     */
    fun snippet(
        text: String, marks: List<IntRange>, length: Int = 160, before: Int = 32,
    ): Snippet {
        // With no marks the snippet starts at the beginning of the text.
        val first = marks.firstOrNull()?.first ?: 0
        val start = (first - before).coerceAtLeast(0).let { s ->
            if (s > 0) text.indexOf(' ', s - 1).takeIf { it in 0 until first }?.plus(1) ?: s else s
        }
        val end = (start + length).coerceAtMost(text.length)
        val head = if (start > 0) "…" else ""
        val tail = if (end < text.length) "…" else ""
        // Each whitespace character is swapped one for one, so offsets into shown still match the
        // original text.
        val shown = text.substring(start, end).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
        // Marks move left by start and right by the ellipsis: with start 81 and "…", a mark at
        // 100..104 becomes 20..24.
        val shift = head.length - start
        // A mark only partly inside the window is dropped rather than clipped.
        val inWindow = marks.filter { it.first >= start && it.last < end }
            .map { (it.first + shift)..(it.last + shift) }
        return Snippet(head + shown + tail, inWindow)
    }

    class Snippet(val text: String, val marks: List<IntRange>)

    /** A query word and its stem, when the stem differs — see [stem]. */
    data class Term(val prefix: String, val stem: String?) {
        /** `prefix*` matches directly; the stem extends the net to other forms. */
        fun matches(word: String): Boolean =
            word.startsWith(prefix) ||
                (stem != null && word.length <= stem.length + STEM_REACH && word.startsWith(stem))
    }

    /**
     * The stem of [word]: Russian endings cut for Cyrillic words, a plural -s for
     * plain Latin ones; anything else, and short words, stay as they are.
     */
    fun stem(word: String): String {
        if (word.length < MIN_STEM + 1) return word
        // Words are already folded, so ё has become е and uppercase is gone; any Cyrillic letter
        // sends the word down the Russian path.
        val hasCyrillic = word.any { it in 'а'..'я' }
        return when {
            hasCyrillic -> russian(word)
            // Latin stemming needs every character in a..z, so a word with a digit or an unfolded
            // letter is not stemmed.
            word.all { it in 'a'..'z' } -> english(word)
            else -> word
        }
    }

    private fun english(w: String): String = when {
        // "classes" becomes "class" here and never reaches the "ss" rule below.
        w.endsWith("sses") -> w.dropLast(2)
        // "ponies" becomes "poni".
        w.endsWith("ies") -> w.dropLast(2)
        // Keeps words such as "glass" and "status" whole.
        w.endsWith("ss") || w.endsWith("us") -> w
        w.endsWith("s") -> w.dropLast(1)
        else -> w
    }

    /**
     * Cyrillic endings, grouped like Snowball's Russian: the adjectival group pulls
     * the participle with it and the verb branch is skipped. Groups cut with
     * `needVowel` only drop an ending that follows а or я.
     */
    private fun russian(word: String): String {
        val vowels = "аеиоуыэюя"
        val firstVowel = word.indexOfFirst { it in vowels }
        if (firstVowel < 0) return word
        val rv = firstVowel + 1                // RV: everything up to the first vowel survives
        var w = word

        fun cut(endings: List<String>, needVowel: Boolean): Boolean {
            // Longest first, so "ивш" wins over "вш" when both match.
            for (e in endings.sortedByDescending { it.length }) {
                // An ending is cut only when it lies wholly after the first vowel, so the part up
                // to that vowel always survives.
                if (w.endsWith(e) && w.length - e.length >= rv) {
                    if (needVowel) {
                        val before = w.length - e.length - 1
                        // The а or я must itself lie after the first vowel; it stays in the word.
                        if (before < rv || (w[before] != 'а' && w[before] != 'я')) continue
                    }
                    w = w.dropLast(e.length); return true
                }
            }
            return false
        }

        // The ending group without the vowel condition is tried first; the second runs only if it
        // cut nothing.
        val gerund = cut(GERUND2, false) || cut(GERUND1, true)
        if (!gerund) {
            cut(REFLEXIVE, false)
            val adjectival = cut(ADJECTIVE, false).also { matched ->
                // The participle rides with the adjective or not at all, each its own
                // alternation — and an adjectival match skips the verb branch entirely.
                if (matched && !cut(PARTICIPLE2, false)) cut(PARTICIPLE1, true)
            }
            // Noun endings are tried only when no adjectival or verb ending was cut.
            if (!adjectival && !cut(VERB2, false) && !cut(VERB1, true)) cut(NOUN, false)
        }
        if (w.endsWith("и") && w.length - 1 >= rv) w = w.dropLast(1)
        when {
            // The `when` takes one branch, so a trailing ь is dropped only when no superlative was
            // cut and no нн was reduced.
            cut(SUPERLATIVE, false) -> if (w.endsWith("нн")) w = w.dropLast(1)
            w.endsWith("нн") && w.length - 1 >= rv -> w = w.dropLast(1)
            w.endsWith("ь") && w.length - 1 >= rv -> w = w.dropLast(1)
        }
        return w
    }

    // Ending groups for russian(); longer endings are tried first.
    private val PARTICIPLE1 = listOf("ем", "нн", "вш", "ющ", "щ")
    private val PARTICIPLE2 = listOf("ивш", "ывш", "ующ")
    private val ADJECTIVE = listOf(
        "ими", "ыми", "его", "ого", "ему", "ому", "ее", "ие", "ые", "ое",
        "ей", "ий", "ый", "ой", "ем", "им", "ым", "ом", "их", "ых",
        "ую", "юю", "ая", "яя", "ою", "ею",
    )
    private val VERB1 =
        listOf("ете", "йте", "ешь", "нно", "ла", "на", "ли", "ем", "ло", "но", "ет", "ют", "ны", "ть", "й", "л", "н")
    private val VERB2 = listOf(
        "ейте", "уйте", "ила", "ыла", "ена", "ите", "или", "ыли", "ило", "ыло", "ено",
        "ует", "уют", "ены", "ить", "ыть", "ишь", "ей", "уй", "ил", "ыл", "им", "ым", "ен", "ят", "ит", "ыт", "ую", "ю",
    )
    private val NOUN = listOf(
        "иями", "ями", "ами", "иях", "ием", "иям", "ией", "ев", "ов", "ие", "ье", "еи", "ии",
        "ей", "ой", "ий", "ям", "ем", "ам", "ом", "ах", "ях", "ию", "ью", "ия", "ья", "а", "е", "и", "й", "о", "у", "ы", "ь", "ю", "я",
    )
    private val SUPERLATIVE = listOf("ейше", "ейш")
    private val REFLEXIVE = listOf("ся", "сь")
    private val GERUND1 = listOf("вшись", "вши", "в")
    private val GERUND2 = listOf("ившись", "ывшись", "ивши", "ывши", "ив", "ыв")
}
