@file:JvmName("SealedKvItemsKt")

package com.zenmerex.app.core.kv

/**
 * Three-way слияние текста: если изменилась только одна сторона, берётся она; иначе
 * их текст (без хвостовых пробелов) и дописанное мной поверх [base] склеиваются через
 * пустую строку.
 */
fun mergeText(base: String?, mine: String?, theirs: String?): String? = when {
    // This also covers neither side changing, since theirs then equals base.
    mine == base -> theirs
    // Only my side changed, so my edit wins, even a deletion to null.
    theirs == base -> mine
    else -> listOfNotNull(theirs?.trimEnd(), mine?.removePrefix(base ?: "")?.trim()?.ifEmpty { null })
        .joinToString("\n\n")
}
