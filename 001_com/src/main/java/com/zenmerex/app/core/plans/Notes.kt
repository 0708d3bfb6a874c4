package com.zenmerex.app.core.plans

/**
 * The Notes shelf. Notes are not a parallel store: they are PlanItems of type
 * Note. This object is their pure brain — stateless, no Android deps.
 *
 *  - ordering:  pinned notes first, each group newest-first.
 *  - search:    whole-shelf title+text, case-insensitive, no length gate.
 *  - titles:    an untitled note shows its first line / a bounded snippet.
 *  - promotion: kind flip + season move — the one sanctioned crossing
 *               between shelves.
 */
object Notes {

    private const val TITLE_MAX = 60

    data class Shelf(val pinned: List<PlanItem>, val rest: List<PlanItem>) {
        fun isEmpty() = pinned.isEmpty() && rest.isEmpty()
        val size get() = pinned.size + rest.size
    }

    fun isNote(i: PlanItem): Boolean = i.type == PlanType.Note

    /**
     * The shelf to show: the shelf's own live notes, search-narrowed, split so
     * pinned sit on top in their own group. [query] matches title and text
     * anywhere in the wording, ignoring case. Order is derived fresh from the
     * items every time: the shelf is a view over the store, not a list with
     * positions in it.
     */
    fun of(items: Collection<PlanItem>, query: String = ""): Shelf {
        // A blank or all-space query matches every live note.
        val q = query.trim()
        // Archived notes drop out even when pinned. The sort is stable, so notes with equal createdAt
        // keep their input order.
        val live = items.filter {
            isNote(it) && !it.archived &&
                (q.isEmpty()
                    || it.title.contains(q, ignoreCase = true)
                    || (it.text ?: "").contains(q, ignoreCase = true))
        }.sortedByDescending { it.createdAt }
        // partition keeps each group in the already-newest-first order.
        val (pinned, rest) = live.partition { it.pinned }
        return Shelf(pinned, rest)
    }

    /**
     * The title a note shows: the typed [title] if any, else the note's first
     * content line with markdown marks stripped — bounded, so an untitled
     * three-paragraph note never renders as a wall. Null when there are no
     * words at all, so the caller can pick its own placeholder.
     */
    fun titleOf(title: String, text: String): String? {
        val t = title.trim()
        // A typed title is trimmed but never bounded by TITLE_MAX.
        if (t.isNotEmpty()) return t
        // Leading marks are stripped, so "## Groceries" gives "Groceries". A line of marks only,
        // such as "---", strips to empty and is skipped.
        val first = text.lineSequence()
            .map { it.trim().trimStart('#', '-', '*', ' ') }
            .firstOrNull { it.isNotEmpty() }
            ?: return null
        // A derived title longer than TITLE_MAX keeps its first 60 chars with trailing spaces
        // trimmed, then gains "…", so a 100-char first line shows as at most 61 chars.
        return if (first.length > TITLE_MAX) first.take(TITLE_MAX).trimEnd() + "…" else first
    }

    /** A note carrying exactly what was said — never paraphrases, never splits. */
    fun said(words: String, now: Long = System.currentTimeMillis()): PlanItem? {
        val w = words.trim()
        // Blank or marks-only words yield no note at all.
        val title = titleOf("", w) ?: return null
        // The body is dropped only when the whole input is one line that became the title
        // unchanged. A truncated or marked-up line keeps the full wording in the body.
        val body = w.takeIf { it != title }
        return PlanItem.made(PlanType.Note, title, body, now = now)
    }

    /**
     * A note's second line of words — what the shelf row shows under its title.
     * The first *other* non-blank line, with markdown marks stripped; null when
     * the note has nothing beyond its title.
     */
    fun preview(i: PlanItem): String? =
        i.text.orEmpty().lineSequence()
            .map { it.trim().trimStart('#', '-', '*', ' ') }
            .firstOrNull { it.isNotBlank() && it != i.title }

    // ---- Promotion between shelves ------------------------------------------

    /**
     * A note becomes an upcoming task: re-kinded, filed on the given `at`
     * (absent = undated task). Its id, title and text keep riding along:
     * one object, re-seasoned.
     */
    fun toTask(note: PlanItem, at: String?, tz: String?): PlanItem = note.copy(
        type = PlanType.Task, done = false, doneAt = null,
        at = at, end = null, tz = if (at != null) tz else null,
        repeat = null, doneDates = emptyList(), pinned = false,
    )

    /**
     * A task takes its place on the shelf — the reversible crossing. The title
     * is kept; the schedule, reminder and completion state are cleared.
     */
    fun toNote(task: PlanItem): PlanItem = task.copy(
        type = PlanType.Note, done = false, doneAt = null,
        at = null, end = null, tz = null, repeat = null, remind = null,
        doneDates = emptyList(),
    )

    /**
     * [before]'s season carried onto [now]'s wording — the undo for a
     * promotion: re-kind it, and put the schedule and state back, so the item
     * returns to the season it left rather than to the list it was dropped in.
     */
    fun placeBack(now: PlanItem, before: PlanItem): PlanItem = now.copy(
        type = before.type, done = before.done, doneAt = before.doneAt,
        at = before.at, end = before.end, tz = before.tz,
        repeat = before.repeat, remind = before.remind,
        doneDates = before.doneDates, archived = before.archived,
        pinned = before.pinned,
    )
}
