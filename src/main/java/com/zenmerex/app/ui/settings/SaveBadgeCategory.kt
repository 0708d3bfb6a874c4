package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

/**
 * Сохранить категорию значков. Без [c] создается новая, иначе правится
 * существующая: шлются только изменившиеся поля.
 */
internal suspend fun saveBadgeCategory(
    client: HappierClient,
    c: Premium.Category?,
    words: String,
    color: MutableState<String>,
) {
    if (c == null) {
        client.createBadgeCategory(words, color.value)
    } else {
        // Null marks an unchanged field. With nothing changed, the request still goes out,
        // carrying only the id.
        client.updateBadgeCategory(
            c.id,
            if (words != c.label) words else null,
            color.value.takeIf { it != c.color },
        )
    }
}
