package com.zenmerex.app.ui.chat

/** Re-runs the media search with the trimmed query while searching is active. */
fun searchMedia(sharedState: SharedMediaViewState, chatSearch: ChatSearchUi?) {
    // Skipped when search is inactive or no engine is attached.
    if (sharedState.searching) chatSearch?.engine?.query(sharedState.query.trim())
}
