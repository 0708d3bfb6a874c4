/*
 * Builds the floating assistant card from a FloatingAssistantState: a header row, an optional
 * notice, then either the assistant list or the chosen assistant's chat with a composer, plus
 * resize edges on top. The state decides what shows (previewId, listOpen, target, controller) and
 * handles navigation. Its client supplies sessions and transcripts, and the ChatController owns
 * the composer text, sending and speech. Read marks go out through onRead, and opening the main
 * chat or a profile, closing and resizing are passed up to the caller.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.settings.PresencePageSheet
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.chat.ChatController
import java.awt.Point

/**
 * The floating card: the chat with the chosen assistant (its latest lines, each reply can be read
 * aloud, and a composer with the mic), or the list of assistants. While it shows a chat, the chat
 * is marked read through [onRead]. The card's edges resize it through [onResize].
 */
@Composable
fun FloatingAssistantContent(
    state: FloatingAssistantState,
    prefs: AppPrefs,
    onRead: suspend (String, Long) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onClose: () -> Unit,
    onResize: (Int, Point) -> Unit,
    onResizeTo: () -> Unit,
    onResizeEnd: () -> Unit,
) {
    // sessions is indexed by session id. Collecting it refreshes both the target and the seq used
    // for read marks.
    val sessions by state.client.sessions.collectAsState()
    // target is recomputed only when sessions, previewId or primaryKey change. Other state read
    // inside target() does not refresh it on its own.
    val target = remember(sessions, state.previewId, state.primaryKey) { state.target() }
    // «Настройки помощника» from the face's menu.
    if (state.settingsAsked) PresencePageSheet(state.client, prefs) { state.settingsAsked = false }
    // ResizeEdges come last in this Box, so they sit above the card and get pointer input first.
    Box(Modifier.fillMaxSize().padding(6.dp)) {
        Surface(Modifier.fillMaxSize(), shape = RoundedCornerShape(16.dp), shadowElevation = 6.dp) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow appears while an assistant is previewed or the list is open.
                    if (state.previewId != null || state.listOpen) {
                        IconButton({ state.back() }, content = ComposableSingletonsFloatingAssistantContent.arrowBackIcon)
                    }
                    // The header names the assistant only when a target exists and the list is
                    // closed. Otherwise it shows the Помощники title.
                    if (target != null && !state.listOpen) {
                        FloatingAvatar(state, 36.dp, key = Assistants.avatarKey(target.session), disc = true)
                        TextButton({ onOpenProfile(target.session.id) }, Modifier.weight(1f)) { AppText(target.name, maxLines = 1) }
                        IconButton({ onOpenChat(target.session.id) }, content = ComposableSingletonsFloatingAssistantContent.openMainChatIcon)
                    } else {
                        AppText("Помощники", Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
                    }
                    // The list button hides itself while the list is already open.
                    if (!state.listOpen) TextButton({ state.showList() }, content = ComposableSingletonsFloatingAssistantContent.assistantListText)
                    IconButton(onClose, content = ComposableSingletonsFloatingAssistantContent.closeCardIcon)
                }
                state.notice?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // A null controller falls back to the list, the same as a missing target.
                val controller = state.controller()
                if (state.listOpen || target == null || controller == null) AssistantList(state)
                else {
                    // seq is read from the live sessions, so a change in it restarts the effect
                    // below.
                    val seq = sessions[target.session.id]?.seq
                    // shown on screen means read
                    LaunchedEffect(target.session.id, seq, state.expanded) {
                        // Read marks go out only while the card is expanded and seq is known. A
                        // failing onRead is swallowed so the card keeps working.
                        if (state.expanded && seq != null) runCatching { onRead(target.session.id, seq) }
                    }
                    ChatLines(state, controller, target.session.id, Modifier.weight(1f))
                    Composer(state, controller)
                }
            }
        }
        ResizeEdges(onResize, onResizeTo, onResizeEnd)
    }
}

/**
 * Passes the three resize callbacks to FloatingResizeEdges in the card's Box scope.
 */
@Composable
private fun BoxScope.ResizeEdges(start: (Int, Point) -> Unit, drag: () -> Unit, end: () -> Unit) =
    FloatingResizeEdges(start, drag, end)

@Composable
private fun AssistantList(state: FloatingAssistantState) {
    // The assistants, the keys on screen and the attention data are read from the state on each
    // recomposition and handed to every row.
    val items = state.assistants()
    val onScreen = state.selectedKeys()
    val attention = state.attention()
    LazyColumn {
        // The hint row always comes first, and the empty text is added only when there are no
        // assistants.
        item(content = ComposableSingletonsFloatingAssistantContent.hintText)
        if (items.isEmpty()) item(content = ComposableSingletonsFloatingAssistantContent.noAssistantsText)
        // FloatingAssistantItem returns an item-content lambda, which is invoked here with the
        // list item scope and the index.
        items(items.size) { i -> FloatingAssistantItem(items, state, onScreen, attention)(this, i) }
    }
}

/** The chat's latest lines; each reply can be read aloud. */
@Composable
private fun ChatLines(state: FloatingAssistantState, controller: ChatController, sid: String, modifier: Modifier) {
    // The transcript flow is created once per session id. Without remember(sid), each
    // recomposition would collect a new flow.
    val transcript by remember(sid) { state.client.transcript(sid) }.collectAsState()
    // Loading the latest rows starts once per session, and any failure is ignored.
    LaunchedEffect(sid) { runCatching { state.client.loadLatest(sid) } }
    // Rows are sorted by seq, normalised into chat items, narrowed to user text and agent text,
    // and cut to the last LINES. With 45 such items, the first 15 are dropped.
    val lines = remember(transcript) {
        ChatNormalizer.normalize(transcript.rows.values.sortedBy { it.seq })
            .filter { it is ChatItem.User || it is ChatItem.AgentText }
            .takeLast(LINES)
    }
    // When speakerState is null, speaking is null too, so every finished reply shows the speak
    // button.
    val speaking = controller.speakerState?.collectAsState()?.value
    val list = rememberLazyListState()
    // Keyed on the count and the last key, so it also scrolls when the list sits at its cap of 30
    // and only the last line changes.
    LaunchedEffect(lines.size, lines.lastOrNull()?.key) { if (lines.isNotEmpty()) list.scrollToItem(lines.size - 1) }
    LazyColumn(modifier.fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(lines, key = { it.key }) { item ->
            val mine = item is ChatItem.User
            // User lines align to the end and replies to the start.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    Modifier.widthIn(max = 300.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // The else branch only completes the when, since the filter above lets no
                    // other kind through.
                    AppText(
                        when (item) {
                            is ChatItem.User -> item.text
                            is ChatItem.AgentText -> item.text
                            else -> ""
                        },
                        Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Speech controls appear only on finished replies. While the speaker is busy,
                // every finished reply shows stop, and stopSpeaking takes no reference to the
                // reply.
                if (item is ChatItem.AgentText && !item.streaming) {
                    if (speaking is Speaker.State.Busy) IconButton({ controller.stopSpeaking() }, content = ComposableSingletonsFloatingAssistantContent.stopSpeechIcon)
                    else IconButton({ controller.speak(item) }) { Icon(Icons.AutoMirrored.Outlined.VolumeUp, "Прочитать вслух") }
                }
            }
        }
    }
}

@Composable
private fun Composer(state: FloatingAssistantState, controller: ChatController) {
    val text by controller.text.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field is controlled: its text comes from the controller's flow and every edit goes
        // back through setText. The state's focus requester is attached so the state can move
        // focus here.
        OutlinedTextField(
            text,
            controller::setText,
            Modifier.weight(1f).focusRequester(state.composerFocusRequester),
            placeholder = { AppText("Спросите или поручите") },
            maxLines = 5,
        )
        // The mic starts through the state, not the controller.
        IconButton({ state.startMic() }, content = ComposableSingletonsFloatingAssistantContent.micIcon)
        // enabled follows canSend() as read during composition.
        IconButton({ controller.send() }, enabled = controller.canSend()) {
            Icon(Icons.AutoMirrored.Outlined.Send, "Отправить")
        }
    }
}

/**
 * The most recent lines the floating chat keeps.
 */
private const val LINES = 30
