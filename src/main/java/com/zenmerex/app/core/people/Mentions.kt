package com.zenmerex.app.core.people

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Mentions and their autocomplete, in one place.
 *
 * A mention is `@username` (see [People.Member.username]); it is handled in two places, and both
 * live here:
 *
 *  1. typing it, in the composer — the `@` that opens the member list as the user types; and
 *  2. reading it, when a message, note or description is shown — finding the names in the text.
 *
 * "@name" carries no id, so [linked] carries the member as a link whose destination is
 * `zenmerex-mention:<accountId>`, while the visible text stays the name that was typed.
 */
object Mentions {

    /** The link's scheme. */
    const val SCHEME = "zenmerex-mention:"

    /** A match of [find]: the span `[start,end)` and the member it means. */
    data class Found(val start: Int, val end: Int, val member: People.Member)

    /** A @ that is being typed: where it is and what has been typed after it (empty = just opened). */
    data class Typing(val start: Int, val end: Int, val query: String)

    // ── Authoring ───────────────────────────────────────────────────────────────

    /**
     * The mention being typed at the caret, or null.
     *
     * Only a caret: a selection is a selection. And only what looks like a handle — an `@` over
     * anything else opens nothing rather than a list that can match nobody.
     */
    fun typing(value: TextFieldValue): Typing? {
        if (!value.selection.collapsed) return null
        val text = value.text
        val caret = value.selection.end.coerceIn(0, text.length)

        var word = caret
        /**
         * Walks back over letters, digits, `_` and `-` only, so any other character between the
         * `@` and the caret means nothing is being typed.
         */
        while (word > 0 && text[word - 1].isLoginChar()) word--
        if (word == 0 || text[word - 1] != '@') return null
        val at = word - 1

        // A mention takes a word of its own: "a@b" is an address, not a handle.
        if (at > 0) {
            val before = text[at - 1]
            // These openers may sit right before the `@`, so "(@ann" still opens the list.
            if (!before.isWhitespace() && before !in "([{«\"'—-") return null
        }

        val query = text.substring(word, caret)
        val candidate = Typing(at, caret, query)

        // What has been typed already has to be able to become a login: letters, digits, - and _.
        return if (login.matches(query) || query.all { it.isLoginChar() }) candidate else null
    }

    /**
     * The members to offer for [query], best match first.
     *
     * Username and name both count, as does the start of any word of the name. Never the user
     * himself, and never members whose username is not in login form, since such a mention could
     * not be read back.
     */
    fun candidates(
        members: List<People.Member>,
        query: String,
        myId: String?,
        names: Map<String, String> = emptyMap(),
        limit: Int = Int.MAX_VALUE,
    ): List<People.Member> {
        val q = query.trim().lowercase()
        // Only the first entry for each id is kept, and usernames must fit LOGIN in any case.
        val others = members
            .filter { it.id != myId && loginForm.matches(it.username) }
            .distinctBy { it.id }

        if (q.isEmpty()) {
            // With nothing typed yet, every other member is offered, ordered by shown name.
            return others.sortedBy { nameOf(it, names).lowercase() }.take(limit)
        }

        return others
            .map { it to rank(q, names, it) }
            .filter { (_, score) -> score < 9 }
            .sortedWith(compareBy({ it.second }, { nameOf(it.first, names).lowercase() }))
            .map { (m, _) -> m }
            .take(limit)
    }

    // ── Reading ─────────────────────────────────────────────────────────────────

    /**
     * The members [text] names, as the spans the reader colours.
     *
     * Resolution is by these members' logins and no others; a @word that names no login is simply
     * not a mention.
     */
    fun find(text: String, members: List<People.Member>): List<Found> {
        if ('@' !in text) return emptyList()
        // Logins are keyed in lower case; if two members share one, associateBy keeps the last.
        val byLogin = members.filter { it.username.isNotBlank() }.associateBy { it.username.lowercase() }
        return mention.findAll(text).mapNotNull { m ->
            val (member, len) = whose(m.groupValues[1], byLogin) ?: return@mapNotNull null
            // The span covers the `@` plus the login it resolved under, so hyphens that whose
            // trimmed stay outside: "@ann--" for login "ann" gives [start, start+4).
            Found(m.range.first, m.range.first + 1 + len, member)
        }.toList()
    }

    /** Whether [text] mentions [username]; [logins] are the other logins a @word may resolve to. */
    fun mentions(text: String, username: String?, logins: Collection<String> = emptyList()): Boolean {
        if (username.isNullOrBlank() || '@' !in text) return false
        val me = username.lowercase()
        // The user's own login is always included, so "@me" resolves even when logins is empty.
        // Because a whole word is tried before its trimmed form, "@ann-" counts for "ann" only if
        // no other login is "ann-".
        val known = (logins.map { it.lowercase() } + me).filter { it.isNotBlank() }.associateWith { it }
        return mention.findAll(text).any { whose(it.groupValues[1], known)?.first == me }
    }

    /**
     * [text] with @mentions of [members] as links to them. The real id goes in, so two names that
     * are the same can never be told the same; the visible text stays just "@words", so clipboards,
     * exports and anyone reading the plain markdown see what was written.
     */
    fun linked(text: String, members: List<People.Member>): String {
        val found = find(text, members)
        if (found.isEmpty()) return text
        val sb = StringBuilder()
        var at = 0
        for (f in found) {
            // findAll yields matches left to right without overlap, so copying from `at` keeps the
            // text in order: "hi @ann" becomes "hi [@ann](zenmerex-mention:<id>)".
            sb.append(text, at, f.start).append('[').append(text, f.start, f.end)
                .append("](").append(SCHEME).append(f.member.id).append(')')
            at = f.end
        }
        sb.append(text, at, text.length)
        return sb.toString()
    }

    // ── The last word ───────────────────────────────────────────────────────────

    /** What may already be typed after the `@`: letters, digits, `-` and `_`. */
    private val login = Regex("[A-Za-z0-9_-]{0,32}")

    /** A login as mentions read it; members whose username is outside it are not offered. */
    private const val LOGIN = "[a-z0-9_-]{2,32}"
    private val loginForm = Regex(LOGIN, RegexOption.IGNORE_CASE)

    /**
     * @ followed by one login, not glued to a word, an address or a dot before it, and not
     * followed by more word characters.
     */
    private val mention = Regex("(?<![\\p{L}\\p{N}_@.])@($LOGIN)(?![\\p{L}\\p{N}_-])", RegexOption.IGNORE_CASE)

    /**
     * Which member [word] names, with the length of the login it was found under.
     *
     * The whole word is tried first; if it names nobody, trailing hyphens are dropped and it is
     * tried again.
     */
    private fun <T> whose(word: String, logins: Map<String, T>): Pair<T, Int>? {
        val w = word.lowercase()
        logins[w]?.let { return it to w.length }
        val at = w.trimEnd('-')
        return logins[at]?.let { it to at.length }
    }

    /** Into the composer, over the partial word [typing] names. */
    fun insert(value: TextFieldValue, typing: Typing, member: People.Member): TextFieldValue {
        // A space follows the mention unless the text after it already starts with a space or a newline.
        val after = value.text.substring(typing.end)
        val word = "@" + member.username + (if (after.startsWith(" ") || after.startsWith("\n")) "" else " ")
        val text = value.text.substring(0, typing.start) + word + after
        // The caret lands after the inserted word. For "hi @an" (start 3, end 6) with username
        // "ann", the result is "hi @ann " with the caret at 8.
        return TextFieldValue(text, TextRange(typing.start + word.length))
    }

    private fun nameOf(m: People.Member, names: Map<String, String>) = People.nameOf(m, names).orEmpty()

    /** 0 = handle begins, 1 = name begins, 2 = handle contains, 3 = name contains, 9 = not a match. */
    private fun rank(q: String, names: Map<String, String>, m: People.Member): Int {
        val u = m.username.lowercase()
        val n = nameOf(m, names).lowercase()
        // Name words are split on whitespace, `-` and `.`, so "Mary-Ann Lee" gives "ann" rank 1.
        val words = n.split(Regex("[\\s\\-.]+"))
        return when {
            u.startsWith(q) -> 0
            words.any { it.startsWith(q) } -> 1
            q in u -> 2
            q in n -> 3
            else -> 9
        }
    }

    private fun Char.isLoginChar(): Boolean = isLetterOrDigit() || this == '_' || this == '-'
}
