package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Loads the next page of native sessions for the selected provider and query
 * (a blank query means none) and appends it to the list, keeping the returned
 * cursor for the page after; a failure is shown as the error.
 */
private suspend fun loadNativeSessions(
    client: HappierClient,
    m: String,
    query: String,
    providerState: MutableState<String?>,
    cursorState: MutableState<String?>,
    listState: MutableState<List<HappierClient.NativeSession>?>,
    errorState: MutableState<String?>,
) {
    runCatching {
        val provider = providerState.value
        val q = query.ifBlank { null }
        val cursor = cursorState.value
        client.nativeSessions(m, provider, q, cursor)
    }.onSuccess { (rows, next) ->
        listState.value = (listState.value ?: emptyList<HappierClient.NativeSession>()) + rows
        // On failure neither list nor cursor changes, so a retry asks for the same page.
        cursorState.value = next
    }.onFailure { errorState.value = ErrorText.of(it) }
}
