package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.sync.HappierClient

/** Сохраняет side-колоду в настройки аккаунта; при успехе — назад, при ошибке — флаг failed. */
suspend fun saveSideDeck(
    client: HappierClient,
    chosen: List<String>,
    onBack: () -> Unit,
    failed: MutableState<Boolean>,
) {
    // A cancelled save is also caught and sets failed instead of going back.
    runCatching {
        client.updateAccountSettings { s ->
            val g = GameSettings.of(s)
            // Совпадает с колодой по умолчанию — сохраняется null.
            GameSettings.with(
                s,
                g.copy(
                    sideDeck = chosen.takeIf {
                        // sortedSet ignores order and duplicates, so [b, a, a] against a default
                        // [a, b] stores null.
                        sortedSet(it) != sortedSet(TableCards.DEFAULT_SIDE_DECK)
                    },
                ),
            )
        }
    }.onSuccess { onBack() }.onFailure { failed.value = true }
}
