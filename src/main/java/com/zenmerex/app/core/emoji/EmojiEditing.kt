package com.zenmerex.app.core.emoji

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.text.BreakIterator

/**
 * Правки поля ввода при вставке и удалении эмодзи.
 *
 * **Вставка** заменяет выделение эмодзи и ставит каретку после него.
 *
 * **Backspace** удаляет эмодзи каталога слева от каретки целиком, иначе одну графему.
 */
object EmojiEditing {
    /** Вставляем [emoji] в каретку/выделение. */
    fun insert(value: TextFieldValue, emoji: String): TextFieldValue {
        // min/max makes a reversed selection (start > max) work the same.
        val lo = value.selection.min.coerceIn(0, value.text.length)
        val hi = value.selection.max.coerceIn(0, value.text.length)
        val text = value.text.substring(0, lo) + emoji + value.text.substring(hi)
        // The caret moves by UTF-16 units, so a surrogate-pair emoji advances it by 2.
        return TextFieldValue(text, TextRange(lo + emoji.length))
    }

    /**
     * Backspace. С непустым выделением удаляем выделение. Когда перед кареткой
     * оканчивается эмодзи каталога, убираем его целиком, иначе — одну графему целиком.
     */
    fun backspace(value: TextFieldValue, catalog: EmojiCatalog?): TextFieldValue {
        val text = value.text
        if (!value.selection.collapsed) {
            val lo = value.selection.min.coerceIn(0, text.length)
            val newText = text.substring(0, lo) + text.substring(value.selection.max.coerceIn(0, text.length))
            return TextFieldValue(newText, TextRange(lo))
        }
        val caret = value.selection.start.coerceIn(0, text.length)
        // At the start of the text the value, including any composition, is returned unchanged.
        if (caret == 0) return value
        val start = emojiBefore(text, caret, catalog) ?: graphemeBefore(text, caret)
        val newText = text.substring(0, start) + text.substring(caret)
        return TextFieldValue(newText, TextRange(start))
    }

    /**
     * Начало эмодзи каталога, который кончается на [caret], длиннейший кандидат первым.
     */
    private fun emojiBefore(text: String, caret: Int, catalog: EmojiCatalog?): Int? {
        if (catalog == null) return null
        val maxLen = catalog.longest
        val minStart = (caret - maxLen).coerceAtLeast(0)
        // Scanning upward from the farthest start tries longer candidates first. A tone variant is
        // matched before its shorter base. With longest == 0 the loop never runs.
        for (start in minStart until caret) {
            if (catalog.find(text.substring(start, caret)) != null) return start
        }
        return null
    }

    /**
     * Начало последней графемы, оканчивающейся на [caret]. Некаталожный кластер
     * (например, ZWJ-последовательность) сносим целиком, а не половинку.
     */
    private fun graphemeBefore(text: String, caret: Int): Int {
        val brk = BreakIterator.getCharacterInstance()
        brk.setText(text)
        val start = brk.preceding(caret)
        // When no boundary precedes the caret, exactly one char is removed.
        return if (start == BreakIterator.DONE) (caret - 1).coerceAtLeast(0) else start
    }
}
