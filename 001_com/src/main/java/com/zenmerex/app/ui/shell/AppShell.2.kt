package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.assistants.localAssistantChats
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.localChatRegistry
import com.zenmerex.app.ui.chat.localForwarder
import com.zenmerex.app.ui.chat.localRecipientAuthorization
import com.zenmerex.app.ui.chat.localRecipientCreator
import com.zenmerex.app.ui.localChatStatus
import com.zenmerex.app.ui.localJournalSend
import com.zenmerex.app.ui.localTalkHost
import com.zenmerex.app.ui.rememberChatStatus
import com.zenmerex.app.ui.media.localOpenPlayingChat
import com.zenmerex.app.ui.media.localVoiceTranscriber

// Gathers the shell's shared state, forwarding, talk and chat registry values
// and provides them to the composition below it.
@Composable
private fun AppShellBody(
    prefs: AppPrefs,
    client: HappierClient,
    registry: ChatRegistry,
    inbox: ShellInbox,
    onLogout: () -> Unit,
    servers: Servers,
    onLeave: () -> Unit,
    systemBack: Boolean,
) {
    // Remembered per registry so the provided lambda keeps its identity across recompositions; the
    // surface is looked up from the target on each call.
    val forwarder = remember<suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome>(registry) {
        { target, ref, comment, options ->
            registry.forSurface(target).forward(target, ref, comment, options)
        }
    }
    val incomingShares by inbox.shares.collectAsState()
    // The registry is resumed while this body is composed. When the registry instance changes, the
    // old one is paused before the new one resumes.
    DisposableEffect(registry) {
        registry.resume()
        onDispose { registry.pause() }
    }

    // Only the first pending share gets a sheet. Keying by share id and client drops the sheet's
    // remembered state when either changes, so it is never carried into the next share.
    incomingShares.firstOrNull()?.let { share ->
        key(share.id, client) {
            IncomingShareSheet(client, registry, share, remember(inbox, share) { { inbox.finishShare(share.id) } })
        }
    }

    val chatStatus = rememberChatStatus(client)
    val openPlaying = remember(inbox) { { chatId: String -> inbox.openPlayingChat(chatId) } }
    // A new transcriber is built whenever client or prefs change.
    val transcriber = remember(client, prefs) { VoiceTranscriber(client, prefs) }

    // Identity token for this shell's registration with the live talks
    val talkHost = remember { Any() }
    // The same token is unregistered on leaving, or from the old talks object if it is replaced.
    DisposableEffect(registry.talks, talkHost) {
        registry.talks.register(talkHost)
        onDispose { registry.talks.unregister(talkHost) }
    }

    val journalSend = remember(inbox) { { chatId: String, text: String -> inbox.sendJournal(chatId, text) } }

    CompositionLocalProvider(
        localJournalSend provides journalSend,
        localForwarder provides forwarder,
        localRecipientCreator provides remember(registry) { registry::createShareChat },
        localRecipientAuthorization provides remember(registry) { { registry.shareActive } },
        localChatStatus provides chatStatus,
        localOpenPlayingChat provides openPlaying,
        localVoiceTranscriber provides transcriber,
        localAssistantChats provides remember(registry) { { id: String -> registry.openAssistantChat(id) } },
        localChatRegistry provides registry,
        localTalkHost provides talkHost,
    ) {
        AppShellContent(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack, talkHost)
    }
}
