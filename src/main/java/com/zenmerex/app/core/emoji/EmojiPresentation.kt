package com.zenmerex.app.core.emoji

import java.util.BitSet

/**
 * Partitions a string into runs of emoji-presentation sequences and runs of
 * text-presentation symbols.
 */
class EmojiPresentation(
    // Codepoints whose bare form is an emoji sequence on its own.
    private val emoji: BitSet,
    // Codepoints that are emoji only when followed by VS16.
    private val text: BitSet,
) {

    data class Run(val range: IntRange, val emoji: Boolean)

    /** Maximal runs of emoji-presentation sequences (emoji = true) and of
     * text-presentation symbols (emoji = false); adjacent runs of the same
     * kind are merged. */
    fun runs(s: String): List<Run> {
        /**
         * Allocated only once a run is found, so text with no runs returns the shared empty list.
         */
        var out: ArrayList<Run>? = null

        fun add(from: Int, to: Int, isEmoji: Boolean) {
            val list = out ?: ArrayList<Run>().also { out = it }
            val last = list.lastOrNull()
            // Merge only when the new run starts right after the last one: 0 until 2 then 2 until
            // 4 becomes 0 until 4.
            if (last != null && last.emoji == isEmoji && last.range.last + 1 == from) {
                list[list.lastIndex] = Run(last.range.first until to, isEmoji)
            } else {
                list.add(Run(from until to, isEmoji))
            }
        }

        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val n = Character.charCount(cp)
            // Below U+203C only keycap bases, © and ® can start a sequence.
            if (cp < 0x203C && !keycapBase(cp) && cp != 0xA9 && cp != 0xAE) { i += n; continue }
            val end = emojiEnd(s, i)
            if (end > i) { add(i, end, isEmoji = true); i = end; continue }
            val next = at(s, i + n)
            // A text-default symbol, or an emoji one forced to text by VS15,
            // forms a plain run; a following VS15 belongs to it.
            if (cp >= TEXT_SYMBOLS_FROM &&
                (text[cp] || (emoji[cp] && next == VS15))) {
                // VS15 is one UTF-16 unit, hence the +1.
                val to = if (next == VS15) i + n + 1 else i + n
                add(i, to, isEmoji = false)
                i = to
                continue
            }
            i += n
        }
        return out ?: emptyList()
    }

    /** End index of the emoji sequence starting at i, or i if none. */
    private fun emojiEnd(s: String, i: Int): Int {
        var end = element(s, i, followedByJoiner = false)
        if (end == i) return i
        while (end < s.length) {
            val cp = s.codePointAt(end)
            when {
                // skin tones and tag characters extend the sequence
                cp in TONES || cp in TAGS -> end += Character.charCount(cp)
                // a ZWJ joins the next element, if there is one
                cp == ZWJ -> {
                    val joined = element(s, end + 1, followedByJoiner = true)
                    // With no element after the ZWJ, the sequence ends before the joiner, leaving
                    // it outside the run.
                    if (joined > end + 1) end = joined else return end
                }
                else -> return end
            }
        }
        return end
    }

    /** End index of one element of an emoji sequence starting at i, or i if
     * none. [followedByJoiner] is set when the element follows a ZWJ. */
    private fun element(s: String, i: Int, followedByJoiner: Boolean): Int {
        if (i >= s.length) return i
        val cp = s.codePointAt(i)
        val n = Character.charCount(cp)
        val next = at(s, i + n)
        return when {
            keycapBase(cp) ->
                if (next == KEYCAP) i + n + 1
                else if (next == VS16 && at(s, i + n + 1) == KEYCAP) i + n + 2
                else i
            emoji[cp] -> when (next) {
                // VS15 refuses emoji presentation, so runs() may then take the codepoint as a
                // plain run.
                VS15 -> i
                VS16 -> i + n + 1
                else -> i + n
            }
            // A text-default symbol is emoji with VS16, with a skin tone,
            // after a ZWJ, or at the head of a ZWJ sequence.
            text[cp] ->
                when {
                    next == VS16 -> i + n + 1
                    next == VS15 -> i
                    // The tone itself is not consumed here; emojiEnd takes it as an extension.
                    next in TONES || followedByJoiner -> i + n
                    // Recursion goes at most one level deep, since the joined element is checked
                    // with followedByJoiner set.
                    !followedByJoiner && next == ZWJ &&
                        element(s, i + n + 1, followedByJoiner = true) > i + n + 1 -> i + n
                    else -> i
                }
            else -> i
        }
    }

    /**
     * Past the end this gives -1, which matches no constant, so lookaheads need no extra bounds
     * checks.
     */
    private fun at(s: String, i: Int): Int = if (i < s.length) s.codePointAt(i) else -1

    private fun keycapBase(cp: Int): Boolean = cp in '0'.code..'9'.code || cp == '#'.code || cp == '*'.code

    companion object {
        const val VS15 = 0xFE0E
        const val VS16 = 0xFE0F
        const val ZWJ = 0x200D
        const val KEYCAP = 0x20E3
        private val TONES = 0x1F3FB..0x1F3FF
        private val TAGS = 0xE0020..0xE007F
        const val TEXT_SYMBOLS_FROM = 0x2190

        /**
         * Builds the classification from a list of emoji sequences: a
         * single-codepoint sequence marks an emoji-default codepoint, a
         * codepoint followed by exactly VS16 marks a text-default one.
         */
        fun of(sequences: Sequence<String>): EmojiPresentation {
            val emoji = BitSet()
            val text = BitSet()
            for (s in sequences) {
                if (s.isEmpty()) continue
                val first = s.codePointAt(0)
                val firstLen = Character.charCount(first)
                when {
                    firstLen == s.length -> emoji.set(first)
                    // Only a codepoint plus VS16 marks text-default; longer sequences classify
                    // nothing.
                    firstLen + 1 == s.length && s[firstLen] == '\uFE0F' -> text.set(first)
                }
            }
            // skin tone modifiers
            emoji.set(0x1F3FB, 0x1F400)
            // hair components
            emoji.set(0x1F9B0, 0x1F9B4)
            // regional indicators
            emoji.set(0x1F1E6, 0x1F200)
            return EmojiPresentation(emoji, text)
        }
    }
}
