package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

private const val SEEN_MS = 4_000L

const val PORTRAIT_HINT = "Нажмите на портрет, чтобы перебить"
const val INTERRUPT_HINT = "Нажмите на лицо, чтобы перебить"

/** Плавающий слой текущего разговора или диктовки, принадлежащих этому host. */
@Composable
fun TalkLayer(
    client: HappierClient,
    prefs: AppPrefs,
    host: Any?,
) {
    // Without a registry nothing is shown.
    val registry = LocalChatRegistry.current ?: return
    val talks = registry.talks

    // Слой подписывается на запросы открытия чата своего host.
    DisposableEffect(talks, host) {
        val sub =
            talks.openChatRequests.onEach {
                // Every layer receives each request. Only the layer whose host is registered
                // consumes it.
                if (talks.registeredHost == host) talks.consumeChat(host)
            }.launchIn(CoroutineScope(Dispatchers.Main + SupervisorJob()))
        // The scope is not tied to composition, so this cancel is what stops collection when the
        // layer leaves or when talks or host change.
        onDispose { sub.cancel() }
    }

    val current by talks.current.collectAsState()
    // Hosts are matched by identity, not equals.
    val live = current?.takeIf { it.host === host }
    if (live != null) {
        // Keying on the talk discards this view's state when a different talk becomes current.
        key(live) { LiveTalkView(client, prefs, talks, live) }
        return
    }
    if (current != null) return // слой другого чата молчит
    val away by registry.awayDictation.away.collectAsState()
    val recording = away?.takeIf { it.host === host }
    if (recording != null) {
        // Keyed by chat so the view's state restarts for each chat.
        key(recording.chat) { AwayDictationView(client, prefs, talks, recording) }
    }
}

@Composable
private fun IncomingCallView(
    client: HappierClient,
    prefs: AppPrefs,
    registry: ChatRegistry,
    call: PresenceCall,
    host: Any?,
) {
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    val (name, image) = LiveTalks.faceOf(sessions[call.sessionId], account)

    // Через 90 с без ответа звонок откладывается.
    LaunchedEffect(call) {
        val expiresAt = call.at + 90_000L
        // A call already older than 90 s gives a negative wait, which coerceAtLeast(0) turns into
        // immediate deferral. For example, at = now − 30_000 waits 60_000 ms. Leaving composition
        // or a new call cancels the wait.
        delay((expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
        LiveTalks.later(call)
    }

    FloatingUnit(prefs) { mod: Modifier, layout: PresenceLayout, key: Boolean, parent: Boolean ->
        Announce(mod, layout, key, parent) {
            val colors = sessionColors(call.sessionId)
            val palette = ChatTheme.colors
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                portraitFrame(
                    data = image,
                    ring = colors.badge,
                    tint = hand(colors, null, false),
                    keep = 54.dp,
                    hint = PORTRAIT_HINT,
                ) {
                    LiveTalks.accept(call)
                    // The call is accepted even when no open handler is set.
                    registry.requestOpenChat?.invoke()
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = name,
                        color = palette.textOnBubble,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    CallTime(call.at, palette.textOnBubble.copy(alpha = 0.5f))
                }
                RoundAction(icon = "phone", color = Danger) { LiveTalks.decline(call) }
                RoundAction(icon = "arrowUp", color = MaterialTheme.colorScheme.primary) {
                    LiveTalks.accept(call)
                    registry.requestOpenChat?.invoke()
                    // Unlike the portrait tap, this path also starts a new chat draft after
                    // opening.
                    registry.newChatDraft()
                }
            }
        }
    }
}
