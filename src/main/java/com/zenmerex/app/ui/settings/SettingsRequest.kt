package com.zenmerex.app.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One-shot settings-page navigation, driven from outside the Settings screen: a caller
 * points the user at a page by setting this, and the Settings screen consumes it.
 *
 * A page key rather than a boolean, so any page can be targeted.
 */
object SettingsRequest {
    /** The page to open next, or null for the default top level. */
    val page = MutableStateFlow<String?>(null)
}
