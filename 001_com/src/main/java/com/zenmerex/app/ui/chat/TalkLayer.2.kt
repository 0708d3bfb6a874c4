package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

@Composable
private fun AwayDictationView(
    client: HappierClient, prefs: AppPrefs, talks: LiveTalks,
    away: AwayDictation.Away,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sid = away.chat.sessionId
    val session = sid?.let { sessions[it] }
    val carried by talks.carried.collectAsState()
    // Сессия уже в carried — пузырь не показываем.
    if (sid != null && sid in carried) return
    val (name, avatar) = LiveTalks.faceOf(session, settings)
    val openPlaying = LocalOpenPlayingChat.current
    DictationBubble(away.chat.dictator, name, avatar, prefs,
        session?.isWorking() ?: false,
        if (sid != null && openPlaying != null) remember(openPlaying, sid) { { openPlaying(sid) } } else null)
}

/** Состояние «ассистент посмотрел на экран»: текст показываем ~4с. */
@Composable
fun rememberSeen(look: StateFlow<LiveTalks.Look>): String? {
    val look by look.collectAsState()
    // Keyed on look, so a new look cancels the pending delay and restarts the timer.
    val seen by produceState<String?>(null, look) {
        val l = look ?: return@produceState
        // Time left is measured from the look's own timestamp, so recomposition never extends the
        // 4 s window. A look 1,500 ms old shows for 2,500 ms more.
        val show = l.at + 4_000 - System.currentTimeMillis()
        // A look older than 4 s stays hidden.
        if (show <= 0) return@produceState
        value = "Ассистент посмотрел на экран" + (l.why?.let { ": $it" } ?: "")
        delay(show); value = null
    }
    return seen
}
