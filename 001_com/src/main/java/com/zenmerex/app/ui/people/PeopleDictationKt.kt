@file:JvmName("PeopleDictationKt")

package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.Dictator
import com.zenmerex.app.ui.chat.LocalChatRegistry

/**
 * Attaches [screen] to the shared dictation for [sid] while it is composed; when the last
 * screen leaves, the dictator is sent to the background. Returns null without a registry or prefs.
 */
@Composable
fun rememberPeopleDictation(
    client: HappierClient,
    prefs: AppPrefs?,
    sid: String,
    screen: PeopleDictation.Screen,
): Dictator? {
    val registry = LocalChatRegistry.current
    if (registry == null || prefs == null) return null
    // The same prefs, client and sid resolve to the shared route, so screens of one draft share
    // it.
    val route = remember(prefs, client, sid) { PeopleDictation.of(PeopleDrafts.of(prefs, client), sid) }
    // Rebuilt only when the registry or route changes; the lambda hands over the route as the
    // dictation target.
    val dictator = remember(registry, route) { registry.dictation(route.key, VoiceTranscriber.WORDS) { route } }

    DisposableEffect(route, dictator, screen) {
        route.attach(screen)
        // Backgrounds the dictator only when the last attached screen leaves, so other screens of
        // the draft keep dictating.
        onDispose { if (route.detach(screen)) dictator.onBackground() }
    }
    return dictator
}
