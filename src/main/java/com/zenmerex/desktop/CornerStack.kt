package com.zenmerex.desktop

import com.zenmerex.app.notify.NotifyCategory

/**
 * Stack of corner notices, changed only through pure functions that take the current
 * time as an argument.
 *
 * New items go on the FRONT and the oldest scrolls out of [max]: a fresh message must
 * never replace an older, unread one — only merge with one that is the same thread/request.
 */
class CornerStack(
    /** Read at every placement, so a changed limit applies at once. */
    private val max: () -> Int,
    /**
     * Lifetime of a card from the moment it is raised or updated, re-read at every
     * mutation just like [max], so a changed setting applies to what is on screen
     * right away. null = forever, bounded by [max] alone.
     */
    private val showMs: () -> Long? = { SHOW_MS },
) {
    var items: List<CornerNotice> = emptyList()
        private set

    var hovered: Boolean = false
        private set

    /**
     * Notification keys already shown as a toast, mapped to their session id. Set when
     * a toast is raised, cleared when the notification is offered to the stack again or
     * the chat is closed. Bounded to 200 entries; the oldest insertion goes first.
     */
    private val toasted = java.util.LinkedHashMap<String, String>() // key → sessionId

    /** Revision counter: stack keys stay unique however many variants a message shows. */
    private var serial = 0L

    /** Set by the stacking path of [offer]: whether the last offer created a NEW card. */
    var lastNew: Boolean = false
        private set

    /** Deadline for a card raised or updated at [now]; [FOREVER] when no lifetime is set. */
    private fun untilFrom(now: Long): Long = showMs()?.let { now + it } ?: FOREVER

    /** What happened to an offered message. */
    enum class Offer { New, Merged, Dropped }

    /** Where a decoded message goes after routing. */
    enum class Route { Corner, Toast, Drop }

    /**
     * The whole notification decision in ONE pure function. [canShow] tells whether
     * a toast could appear right now.
     */
    fun route(m: TrayMessage, now: Long, canShow: Boolean): Route {
        val key = CornerNotice.keyOf(m)
        // Updates never toast on their own: they join an existing card, follow an
        // earlier toast of the same key, or stack when their kind stacks.
        if (m.update) {
            return when {
                items.any { it.base == key } -> { offer(m, now); Route.Corner }
                toasted.containsKey(key) -> Route.Toast
                // Stacked without recording it in toasted, so a later update of the same key can still stack.
                CornerNotice.stacks(m) -> { offer(m, now); Route.Corner }
                else -> Route.Drop
            }
        }
        // The key's corner card is removed, and the key is recorded so later updates of it route
        // to Toast instead of stacking.
        if (!canShow) {
            dismissBase(key)
            toasted[key] = m.sessionId
            // LinkedHashMap keeps the first insertion order even when a key is written again, so a
            // refreshed entry can still be the one evicted.
            while (toasted.size > 200) toasted.remove(toasted.keys.first())
            return Route.Toast
        }
        // Forgetting the key here means a later update no longer follows the old toast.
        toasted.remove(key) // the toast lifetime ended — the next one may pop again
        return if (offer(m, now) == Offer.Dropped) Route.Drop else Route.Corner
    }

    fun offer(m: TrayMessage, now: Long): Offer {
        val base = CornerNotice.keyOf(m)

        // A stacking message becomes one card per text. Texts whose message key already
        // has a card under the same base update that card in place instead.
        if (CornerNotice.stacks(m)) {
            // Such a card is marked placeholder, and the first new text of a later update takes
            // its place.
            val seat = !m.update && m.fresh == 0 && m.texts.isEmpty() // a chat card with nothing of its own
            val texts = m.texts.ifEmpty { listOf(m.latest ?: m.text) }
            // When the key list does not line up with the texts, every key becomes null, so no
            // text can edit an existing card and each one stacks as a new card.
            val keys = m.textKeys.let { if (it.size == texts.size) it else texts.map { null } as List<String?> }
            // Snapshot times outside 1..now are replaced by the render time.
            val times = m.textTimes.let { ts ->
                if (ts.size == texts.size) ts.map { if (it in 1..now) it else now } as List<Long>
                else texts.map { now } as List<Long> // no matching snapshot times: uniform render fallback
            }
            var mutated = false
            var rest = texts.indices.map { Triple(texts[it], keys[it], times[it]) }.filter { (t, k, _) ->
                if (k == null) true else {
                    // A text whose key already has a card under this base rewrites that card's
                    // text and restarts its lifetime; the card keeps its key and its place in the
                    // stack.
                    items.firstOrNull { it.base == base && it.messageKey == k }?.let { m2 ->
                        items = items.map { if (it.key == m2.key) it.copy(text = CornerNotice.of(m.copy(text = t, latest = null), now).text, until = untilFrom(now)) else it }
                        mutated = true
                        false // consumed as an edit
                    } ?: true
                }
            }
            // Cleared before any early return, so a Merged or Dropped offer always leaves lastNew
            // false.
            lastNew = false
            // Everything left was consumed as an edit of an existing card.
            if (rest.isEmpty()) return if (mutated) Offer.Merged else Offer.Dropped
            val seatCard = items.firstOrNull { it.base == base }
            // The first new text of an update fills a placeholder card instead of stacking beside it.
            if (m.update && seatCard?.placeholder == true) {
                rest.first().let { (t, k, at) ->
                    val filled = CornerNotice.of(m.copy(text = t, latest = null), now, seatCard.key).copy(at = at, count = 1, until = untilFrom(now), messageKey = k)
                    items = items.map { if (it.key == seatCard.key) filled else it }
                }
                rest = rest.drop(1)
                if (rest.isEmpty()) return Offer.Merged
            }
            // Every card gets a fresh serial, e.g. base "a" yields "a#7", then "a#8", so two cards
            // never share a key.
            val added = rest.map { (t, k, at) ->
                serial++
                CornerNotice.of(m.copy(text = t, latest = null), now, "$base#$serial")
                    .copy(at = at, count = 1, until = untilFrom(now), placeholder = seat, messageKey = k)
            }
            // Texts t1, t2 become cards [c1, c2]; reversing gives [c2, c1], so the last text of
            // the message is the front card.
            place(added.asReversed() + items) // the NEWEST ends up in front
            lastNew = true
            return Offer.New
        }

        val n = CornerNotice.of(m, now)

        // A message whose base is already shown UPDATES that card and adds to its count.
        items.firstOrNull { it.base == base }?.let { old ->
            items = items.map { if (it.key == old.key) n.copy(key = old.key, count = it.count + n.count, until = untilFrom(now)) else it }
            return Offer.Merged
        }
        // An update never creates a card.
        if (m.update) return Offer.Dropped

        place(listOf(n.copy(until = untilFrom(now))) + items)
        return Offer.New
    }

    /** Front is NEWEST; the cap drops the OLDEST at the end — never a fresh card. */
    private fun place(all: List<CornerNotice>) { items = all.take(max().coerceIn(1, MAX)) }

    /**
     * A toast is about to show for [m]: records its key so the same notification does
     * not pop again. Updates are recorded only when [fallback] is set.
     */
    fun noteToast(m: TrayMessage, fallback: Boolean = false) {
        if (m.update && !fallback) return
        toasted[CornerNotice.keyOf(m)] = m.sessionId
        while (toasted.size > 200) toasted.remove(toasted.keys.first())
    }

    // Forgets this session's toasted keys as well as removing its cards.
    fun dismissChat(sessionId: String): Boolean { toasted.entries.removeAll { it.value == sessionId }; return drop { it.sessionId == sessionId } }

    /** A pending REQUEST was answered: only its card leaves. */
    fun dismissRequest(sessionId: String, requestId: String): Boolean = drop { it.sessionId == sessionId && it.requestId == requestId }

    /**
     * Removes the session's cards whose message key is in [keys]; cards without a
     * message key stay.
     */
    fun dismissMessages(sessionId: String, keys: Set<String>): Boolean = drop {
        it.sessionId == sessionId && it.messageKey != null && it.messageKey in keys
    }

    fun dismiss(key: String): Boolean = drop { it.key == key }
    fun dismissBase(base: String): Boolean = drop { it.base == base }

    /** Expire whatever has run out, unless hovered. Leaves [lastNew] alone. */
    fun expire(now: Long): Boolean = if (hovered) false else drop { it.until <= now }

    /** Pause auto-dismiss while the bar is hovered; resuming gives every card at least a fresh lifetime. */
    fun hover(on: Boolean, now: Long) {
        // Repeating the same hover state does nothing, so leaving twice never extends the
        // deadlines twice.
        if (hovered == on) return
        hovered = on
        // maxOf keeps any later deadline, so a FOREVER card stays FOREVER and a card with more
        // time left is not shortened.
        if (!on) items = items.map { it.copy(until = maxOf(it.until, untilFrom(now))) }
    }

    /** Live lifetime change: every card starts a fresh clock. */
    fun retime(now: Long) { items = items.map { it.copy(until = untilFrom(now)) } }

    /** Re-apply the cap after the setting shrinks the limit. */
    fun trim() { items = items.take(max().coerceIn(1, MAX)) }

    // By default the toasted keys survive, so notifications already toasted still skip the corner
    // afterwards.
    fun clear(forget: Boolean = false) { items = emptyList(); if (forget) toasted.clear() }

    /**
     * Live "hide category" change: REMOVES already-visible cards of the hidden
     * categories. Returns whether anything went. Category-less cards are never
     * touched here.
     */
    fun dropHidden(hidden: (NotifyCategory) -> Boolean): Boolean =
        drop { n -> n.previewBy?.let(hidden) ?: false }

    /** When the next active deadline is, for the host's single timer; null = none. */
    fun nextExpiry(): Long? = if (hovered) null else items.minOfOrNull { it.until }.takeUnless { it == FOREVER }

    // items is reassigned only when a card actually went; the result tells the caller whether to
    // redraw.
    private fun drop(what: (CornerNotice) -> Boolean): Boolean {
        val kept = items.filterNot(what)
        val changed = kept.size != items.size
        if (changed) items = kept
        return changed
    }

    companion object {
        /** Default lifetime of a card. */
        const val SHOW_MS = 8_000L

        /** Hard cap on what the stack can HOLD at once. */
        const val MAX = 5

        /** Default "show first N". */
        const val DEFAULT_COUNT = 3

        /** Selectable lifetimes, in seconds. */
        val SHOW_CHOICES = listOf(5, 8, 12, 20, 0)

        /** Default lifetime in seconds (= SHOW_MS). */
        const val DEFAULT_SHOW_S = 8

        /** "Never auto-dismiss" deadline; only the count cap evicts such a card. */
        const val FOREVER = Long.MAX_VALUE
    }
}
