package com.zenmerex.app.core.games.tables

import java.security.MessageDigest

/**
 * Deterministic card decks and seeded shuffles for table games.
 * Cards "<rank><suit>": ranks ascending 2..A, suits "SHDC".
 */
object TableCards {
    const val SUITS = "SHDC"
    const val RANKS = "23456789TJQKA"
    /** Допустимые размеры колоды; 24 = с девятки, 36 = с шестёрки. */
    val DECK_SIZES = listOf(24, 36, 52)

    /** Текстовый маркер скрытой карты. */
    const val UNKNOWN = "??"

    /** Main deck: four copies each of the values 1..10. */
    val MAIN_DECK = (1..10).flatMap { listOf(it, it, it, it) }

    /**
     * Side deck modifier cards. Ids: `+1..+6`, `-1..-6`, `±1..±6`.
     */
    private val SIDE = Regex("^([+-]|\u00B1)([1-6])$")
    const val SIDE_DECK_SIZE = 10
    const val SIDE_HAND_SIZE = 4
    val DEFAULT_SIDE_DECK = listOf("+1", "+2", "+3", "+4", "-1", "-2", "-3", "-4", "\u00B15", "\u00B16")
    const val SIDE_COPIES_MAX = 2

    /**
     * The input is versioned and newline-separated; the result is 64 lowercase hex digits.
     */
    fun seedCommit(tableId: String, seed: String): String = hex(sha256("zenmerex-table/1\n$tableId\n$seed".encodeToByteArray()))

    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    private fun hex(b: ByteArray): String = b.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    /**
     * Expects an even-length hex string; a trailing odd character is ignored and a non-hex pair
     * throws.
     */
    private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Stream of unsigned 32-bit words taken from SHA-256(key + label + block counter),
     * one independent stream per `label`.
     */
    private class Numbers(seed: String, private val label: String) {
        private val key = unhex(seed)
        private var block = 0
        private val words = ArrayDeque<Long>()

        /** Next unsigned 32-bit word. */
        fun next(): Long {
            if (words.isEmpty()) {
                // The block counter is taken as 4 big-endian bytes, so each refill hashes a new
                // input and yields eight fresh words.
                val n = byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte())
                block++
                val h = sha256(key + label.encodeToByteArray() + n)
                for (i in 0 until 8) {
                    var w = 0L
                    // Masking with 0xFF stops sign extension of negative bytes; each four bytes
                    // form one big-endian unsigned word.
                    for (j in 0 until 4) w = (w shl 8) or (h[i * 4 + j].toLong() and 0xFF)
                    words.addLast(w)
                }
            }
            return words.removeFirst()
        }
    }

    /** Uniform value in [0, bound): rejects words above the largest multiple of [bound]. */
    private fun below(next: Numbers, bound: Int): Int {
        // Largest multiple of bound not above 2^32; words at or above it are redrawn so every
        // residue is equally likely. For bound 52 the limit is 4294967248, so 48 word values are
        // rejected.
        val limit = 4294967296L / bound * bound
        var x: Long
        do {
            x = next.next()
        } while (x >= limit)
        return (x % bound).toInt()
    }

    /** Fisher–Yates shuffle driven by the seeded stream for `label`. */
    fun <T> shuffled(items: List<T>, seed: String, label: String): List<T> {
        val arr = items.toMutableList()
        val next = Numbers(seed, label)
        // Stops at 1, so lists of size 0 or 1 come back as an unchanged copy. The same seed and
        // label always give the same order.
        for (i in arr.lastIndex downTo 1) {
            val j = below(next, i + 1)
            val t = arr[i]; arr[i] = arr[j]; arr[j] = t
        }
        return arr
    }

    /** Rank ordinal: 2..9 = 0..7, T=8, J=9, Q=10, K=11, A=12. */
    fun rankOf(card: String): Int = RANKS.indexOf(card[0])

    fun suitOf(card: String): Char = card[1]

    fun isCard(x: String?): Boolean = x != null && x.length == 2 && rankOf(x) >= 0 && SUITS.contains(x[1])

    /** Deck of the given [size]: 24 and 36 drop the low ranks, anything else is the full 52 cards. */
    fun playingDeck(size: Int): List<String> = SUITS.flatMap { s -> RANKS.drop(if (size == 24) 7 else if (size == 36) 4 else 0).map { r -> "$r$s" } }

    fun suitSign(s: Char): String = when (s) {
        'S' -> "♠"
        'H' -> "♥"
        'D' -> "♦"
        else -> "♣"
    }

    fun suitWord(s: Char): String = when (s) {
        'S' -> "пики"
        'H' -> "черви"
        'D' -> "бубны"
        else -> "трефы"
    }

    fun red(card: String): Boolean = suitOf(card) == 'H' || suitOf(card) == 'D'

    /** Face rank as text: Т=Туз, В=Валет, Д=Дама, К=Король, T=10. */
    fun rankText(card: String): String = when (card[0]) {
        'A' -> "Т"
        'K' -> "К"
        'Q' -> "Д"
        'J' -> "В"
        'T' -> "10"
        else -> card[0].toString()
    }

    /** "Т♠" — rank + suit sign. */
    fun cardText(card: String): String = rankText(card) + suitSign(suitOf(card))

    fun isSideCard(x: String?): Boolean = x != null && SIDE.matches(x)

    /** Valid side-deck loadout: exactly [SIDE_DECK_SIZE] known modifier cards, each at most [SIDE_COPIES_MAX] times. */
    fun isSideDeck(x: List<String>?): Boolean =
        x != null && x.size == SIDE_DECK_SIZE && x.all(::isSideCard) && x.groupingBy { it }.eachCount().values.all { it <= SIDE_COPIES_MAX }

    /** Side card as text with a typographic minus: "−6". */
    fun sideText(card: String): String = card.replace('-', '−')
}
