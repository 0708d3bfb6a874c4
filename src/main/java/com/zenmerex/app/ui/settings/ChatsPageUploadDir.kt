package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

/** Suspending callback of [ChatsPage]: persists the entered upload directory and mirrors it into
 * the page's state. */
suspend fun chatsPageUploadDir(
    prefs: AppPrefs,
    dir: MutableState<String>,
    v: String,
) {
    // This is written first, so if the prefs write throws, the page state keeps its old value.
    prefs.uploadDir = v
    dir.value = v
}
