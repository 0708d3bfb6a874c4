@file:JvmName("OnScreenKt")

package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * Registers [words] as the name of the current screen with [OnScreen] while this call is composed.
 *
 * Keyed by this call site, so each call holds at most one name and removes it when it leaves the
 * composition. [depth] defaults to [OnScreen.Depth.Page]. A null or blank name is not registered.
 */
@Composable
fun ScreenName(words: String?, depth: OnScreen.Depth = OnScreen.Depth.Page) {
    val key = remember { Any() }
    val host = LocalTalkHost.current
    // Changing words, depth or host removes the old entry and registers again, so the changed name
    // wins ties as the newest.
    DisposableEffect(words, depth, host) {
        if (!words.isNullOrBlank()) OnScreen.put(key, words, depth, host)
        onDispose { OnScreen.remove(key) }
    }
}
