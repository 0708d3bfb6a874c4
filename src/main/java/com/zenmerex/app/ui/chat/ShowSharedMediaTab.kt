/*
 * Opens a shared-media tab by forwarding both arguments to show.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SharedMediaTab

suspend fun SharedMediaViewState.showSharedMediaTab(kind: SharedMediaTab, profile: Boolean) {
    show(kind, profile)
}
