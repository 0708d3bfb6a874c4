package com.zenmerex.app.core.movies

/**
 * Every extra name there is to search by—actors, directors, studios, gathered
 * out of the collection itself.
 */
class MovieNames(films: List<FoundMovie>) {

    /** A name with its accumulated fame and the search tokens of its display form. */
    private class Entry(val name: MovieName, val fame: Long, val tokens: List<String>)

    /**
     * Names that differ only in spelling collapse onto one normalized key per role, so the same
     * person credited as actor and as director gives two entries.
     */
    private val entries: List<Entry> = let {
        // (role, normalized name) → (display name, fame). An actor who turns up
        // in thirty saved films has a clearer claim on the search box than one
        // in two.
        val fame = LinkedHashMap<Pair<MovieRole, String>, Pair<String, Long>>()
        for (f in films) {
            for (role in MovieRole.entries) {
                for (raw in role.of(f)) {
                    val name = raw.trim()
                    if (name.isEmpty()) continue
                    val key = role to MovieSearch.norm(name)
                    // A name made only of characters the normalizer drops would have no key to
                    // match on, so it is skipped.
                    if (key.second.isEmpty()) continue
                    val had = fame[key]
                    // Each saved film counts one, plus the film's own fame.
                    fame[key] = (had?.first ?: name) to ((had?.second ?: 0L) + 1 + f.fame)
                }
            }
        }
        /**
         * This fame order is the order [suggest] tries names in.
         */
        fame.map { (key, v) ->
            Entry(MovieName(key.first, v.first), v.second, MovieSearch.tokens(listOf(v.first)))
        }.sortedByDescending { it.fame }
    }

    /**
     * Names answering [query], best known first. Prefix matches come before
     * near ones.
     */
    fun suggest(query: String, limit: Int = 6, except: Collection<MovieName> = emptyList()): List<MovieName> {
        val words = MovieSearch.words(query)
        if (words.isEmpty()) return emptyList()
        val skip = except.toHashSet()
        val out = ArrayList<MovieName>(limit)
        for (e in entries) {
            if (e.name in skip) continue
            // Every query word must begin some token of the name, so "tom h" needs both a "tom…"
            // and an "h…".
            if (!words.all { w -> e.tokens.any { it.startsWith(w) } }) continue
            out += e.name
            if (out.size >= limit) return out
        }
        // Near matches only fill slots left after the prefix pass, skipping names it already
        // chose.
        for (e in entries) {
            if (e.name in skip || e.name in out) continue
            if (!words.all { w -> e.tokens.any { it.startsWith(w) } || MovieSearch.near(e.tokens, w) }) continue
            out += e.name
            if (out.size >= limit) break
        }
        return out
    }
}
