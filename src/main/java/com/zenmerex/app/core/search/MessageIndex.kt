package com.zenmerex.app.core.search

/**
 * In-memory inverted index over messages.
 *
 * Documents live in a list indexed by document id; the postings store those ids, not keys. Search
 * intersects one [LongArray] bitset per term and ranks hits newest-first via an order that is rebuilt
 * only after a structural change.
 *
 * Not thread-safe.
 */
class MessageIndex {

    /** A single indexable message. */
    class Doc(
        val group: String,
        val key: String,
        val alias: String?,
        val seq: Long,
        val at: Long,
        val author: String?,
        val authorName: String?,
        val text: String,
    )

    private class IntList {
        private var a = IntArray(4)
        var size = 0
            private set

        operator fun get(i: Int): Int = a[i]

        fun add(v: Int) {
            if (size == a.size) a = a.copyOf(size * 2)
            a[size++] = v
        }
    }

    private val docs = ArrayList<Doc?>()
    private val byKey = HashMap<String, Int>()
    private val byGroup = HashMap<String, IntList>()
    private val postings = HashMap<String, IntList>()
    private var sorted: Array<String>? = null
    private var order: IntArray? = null
    private var removed = 0

    val size: Int get() = byKey.size

    val words: Int get() = postings.size

    /**
     * The NUL separator keeps ("a", "bc") and ("ab", "c") apart.
     */
    private fun keyOf(group: String, key: String) = group + '\u0000' + key

    /** Insert or replace [doc]. Returns true if the index changed. */
    fun put(doc: Doc): Boolean {
        val k = keyOf(doc.group, doc.key)
        byKey[k]?.also { n ->
            val d = docs[n]!!
            // An identical re-put is a no-op.
            if (
                d.text == doc.text && d.seq == doc.seq && d.at == doc.at &&
                d.author == doc.author && d.alias == doc.alias && d.authorName == doc.authorName
            ) return false
            drop(n)
        }
        // Read only after drop, because drop may compact and renumber every document.
        val n = docs.size
        docs.add(doc)
        byKey[k] = n
        byGroup.getOrPut(doc.group) { IntList() }.add(n)
        // A new word invalidates the sorted word array; more ids on an existing word leave it
        // valid.
        for (w in SearchWords.wordSet(doc.text)) postings.getOrPut(w) { sorted = null; IntList() }.add(n)
        order = null
        return true
    }

    fun remove(group: String, key: String): Boolean {
        val n = byKey[keyOf(group, key)] ?: return false
        drop(n)
        return true
    }

    fun removeGroup(group: String): Int {
        val list = byGroup.remove(group) ?: return 0
        var n = 0
        for (i in 0 until list.size) {
            val idx = list[i]
            val d = docs[idx] ?: continue
            // byGroup lists can still hold ids of tombstoned docs.
            if (d.group != group) continue
            byKey.remove(keyOf(d.group, d.key))
            docs[idx] = null
            removed++
            n++
        }
        if (n > 0) {
            order = null
            compactIfWorth()
        }
        return n
    }

    fun get(group: String, key: String): Doc? = byKey[keyOf(group, key)]?.let { docs[it] }

    fun docsOf(group: String): List<Doc> {
        val list = byGroup[group] ?: return emptyList()
        return List(list.size) { docs[list[it]] }.filterNotNull().filter { it.group == group }
    }

    /** Groups currently indexed. */
    fun groups(): Set<String> = byGroup.keys.toSet()

    private fun drop(n: Int) {
        val d = docs[n] ?: return
        byKey.remove(keyOf(d.group, d.key))
        docs[n] = null // tombstoned; postings/byGroup skip it lazily
        removed++
        order = null
        compactIfWorth()
    }

    fun search(terms: List<SearchWords.Term>, limit: Int, accept: (Doc) -> Boolean = { true }): Found {
        if (terms.isEmpty() || byKey.isEmpty()) return Found(emptyList(), false)
        var hits: LongArray? = null
        for (t in terms) {
            val matched = LongArray((docs.size + 63) ushr 6)
            val ws = sortedWords()
            // Scanning from the shorter stem reaches words the prefix alone would skip; t.matches
            // then filters them.
            val start = t.stem?.takeIf { it.length < t.prefix.length } ?: t.prefix
            var i = lowerBound(ws, start)
            while (i < ws.size && ws[i].startsWith(start)) {
                val w = ws[i++]
                if (t.matches(w)) {
                    val list = postings[w] ?: continue
                    for (k in 0 until list.size) {
                        val n = list[k]
                        matched[n ushr 6] = matched[n ushr 6] or (1L shl (n and 63))
                    }
                }
            }
            hits = hits?.also { for (k in it.indices) it[k] = it[k] and matched[k] } ?: matched
            // Once the intersection is empty, no later term can add hits.
            if (hits.all { it == 0L }) return Found(emptyList(), false)
        }
        val bits = hits!!
        val out = ArrayList<Doc>(limit.coerceAtMost(64))
        for (n in newestFirst()) {
            if ((bits[n ushr 6] and (1L shl (n and 63))) == 0L) continue
            val d = docs[n] ?: continue
            if (accept(d)) {
                // A further accepted hit past limit only sets more; with limit 0 any hit returns
                // an empty list with more true.
                if (out.size == limit) return Found(out, true)
                out.add(d)
            }
        }
        return Found(out, false)
    }

    /** Matched terms must co-occur (AND). [more] means more hits exist than were returned. */
    class Found(val docs: List<Doc>, val more: Boolean)

    private fun sortedWords(): Array<String> = sorted ?: postings.keys.toTypedArray().also {
        it.sort()
        sorted = it
    }

    /** All live doc ids, newest first. Re-sorted only after a structural change. */
    private fun newestFirst(): IntArray = order ?: run {
        val live = docs.count { it != null }
        val keys = LongArray(live)
        var k = 0
        // Key is time in the high bits and doc id in the low 21, so ids must stay below 2^21.
        // Example: at=1000, id 5 gives 1000 * 2^21 + 5. Equal times sort by id, and the later
        // insert comes first.
        for (n in docs.indices) docs[n]?.let { keys[k++] = (it.at.coerceIn(0, MAX_AT) shl PLACE_BITS) or n.toLong() }
        keys.sort()
        IntArray(live) { (keys[live - 1 - it] and PLACE_MASK).toInt() }.also { order = it }
    }

    /**
     * Returns the first index whose word is not below key, so all words with that prefix follow
     * from there.
     */
    private fun lowerBound(words: Array<String>, key: String): Int {
        var lo = 0
        var hi = words.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (words[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private fun compactIfWorth() {
        // Compacts only with at least 512 tombstones that make up at least a quarter of slots.
        // With 4000 slots, 1000 are needed.
        if (removed < 512 || removed * 4 < docs.size) return
        val live = docs.filterNotNull()
        // Everything is cleared before the re-put, so put sees no existing key and never calls
        // drop again.
        docs.clear(); byKey.clear(); byGroup.clear(); postings.clear(); sorted = null; order = null; removed = 0
        for (d in live) put(d)
    }

    private companion object {
        /** The low bits of every ranking key carry the doc id, the rest the message time. */
        const val PLACE_BITS = 21

        const val PLACE_MASK = (1L shl PLACE_BITS) - 1

        /** Largest timestamp that fits the high bits of the ranking key. */
        const val MAX_AT = (1L shl (63 - PLACE_BITS)) - 1
    }
}
