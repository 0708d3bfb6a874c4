/*
 * Queries the search engine only while searching, with the query trimmed, so "  cat " becomes
 * "cat".
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.ChatSearchUi
import com.zenmerex.app.ui.chat.SharedMediaViewState

internal fun querySharedMedia(sharedState: SharedMediaViewState, chatSearch: ChatSearchUi) {
    if (sharedState.searching) chatSearch.engine.query(sharedState.query.trim())
}
