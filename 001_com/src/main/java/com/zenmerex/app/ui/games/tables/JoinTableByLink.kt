package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

private suspend fun joinTableByLink(client: HappierClient, link: TableLinks.Link, sitting: MutableState<Boolean>, failed: MutableState<String?>) {
    try {
        TablePlay.joinByLink(client, link)
    } catch (e: Throwable) {
        // Any thrown failure clears the sitting flag and sets an error text; success leaves both
        // states unchanged.
        sitting.value = false
        failed.value = ErrorText.of(e, "Не получилось сесть за стол — попробуйте ещё раз")
    }
}
