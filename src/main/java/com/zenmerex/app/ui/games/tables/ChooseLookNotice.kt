/*
 * Tries to equip a cosmetic and, if the call throws, puts a short notice into the shared UI state.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient

/** Надеть предмет; при неудаче — короткое извещение. */
private suspend fun chooseLookNotice(client: HappierClient, c: Cosmetic, notice: MutableState<String?>) {
    // Any exception is caught here. On success the notice is left untouched, so an earlier message
    // stays.
    runCatching { client.chooseLook(c) }.onFailure {
        notice.value = "Не получилось надеть — проверьте связь"
    }
}
