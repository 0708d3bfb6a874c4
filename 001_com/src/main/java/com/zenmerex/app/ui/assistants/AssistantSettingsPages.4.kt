package com.zenmerex.app.ui.assistants

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.VoiceContent
import com.zenmerex.app.ui.chat.VoicePart
import com.zenmerex.app.ui.chat.rememberChatPlatform
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch

/** Уведомления чата ассистента. */
@Composable
private fun NotifyPage(client: HappierClient, a: Assistants.Assistant) {
    val settings by client.accountSettings.collectAsState()
    val effective = NotifyPolicy.of(settings)
    val current = effective.chats[a.session.id]
    val scope = rememberCoroutineScope()
    // Выбор, ещё не подтверждённый сервером: до ответа показываем его вместо текущего.
    var pending by remember(a.session.id) {
        mutableStateOf<ChatNotify.Choice?>(null)
    }
    // Причина последней неудачной записи.
    var failed by remember(a.session.id) { mutableStateOf<String?>(null) }
    // A pending choice with a null value also falls back to the server's value.
    val shown = pending?.value ?: current
    Group {
        // Disabled while a write is in flight, so only one patch per chat runs at a time.
        ChatNotify.pushPicker(
            activity = a.session.title ?: "Ассистент",
            current = shown?.pushOverride,
            enabled = pending == null,
        ) { value ->
            val choice = ChatNotify.Choice(ChatNotify.project(shown, value))
            pending = choice
            failed = null
            scope.launch {
                runCatching { client.patchChatNotify(a.session.id, choice.value) }
                    .onFailure { failed = it.message ?: it.toString() }
                // Cleared after success and failure alike; after a failure the picker falls back
                // to the server's current value.
                pending = null
            }
        }
    }
    failed?.let {
        AppText(
            "Не сохранилось: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Голос: авто-озвучка, «читать всё» и ударения. */
@Composable
private fun VoicePage(
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    online: Boolean,
    /** Переход к выбору модели. */
    onModel: () -> Unit,
) {
    val sid = a.session.id
    val voiceReason = voiceUnavailable(controller, online)
    // Значения перечитываются при каждой смене версии настроек.
    val voiceChanged by prefs.version.collectAsState()
    val speak = remember(sid, voiceChanged) { prefs.autoSpeak(sid) }
    val all = remember(sid, voiceChanged) { prefs.ttsReadAll(sid) }
    val stress = remember(sid, voiceChanged) { prefs.ttsStress(sid) }
    val micBlock: @Composable () -> Unit = {
        VoiceMicSection(voiceReason, speak, prefs, sid, controller, all)
    }
    val speechBlock: @Composable () -> Unit = { VoiceSpeechToggle(stress, voiceReason, prefs, sid) }
    // Without a controller or with voice unavailable, only the local toggles are shown.
    if (voiceReason == null && controller != null) {
        VoiceContent(
            controller,
            rememberChatPlatform(controller),
            VoicePart.Main,
            onModelOption = onModel,
            before = micBlock,
            between = speechBlock,
        )
    } else {
        Group {
            micBlock()
            speechBlock()
        }
    }
}

/** Вложенная страница голоса: показывает часть [part] или причину, по которой голос недоступен. */
@Composable
private fun VoiceDeeper(
    controller: ChatController?,
    online: Boolean,
    part: VoicePart,
    onVoices: () -> Unit = {},
) {
    val reason = voiceUnavailable(controller, online)
    if (reason != null || controller == null) {
        // Reason may be null when only the controller is missing, hence the fallback text.
        Notice(reason ?: "Нет чата с ассистентом")
        return
    }
    VoiceContent(
        controller, rememberChatPlatform(controller),
        part = part, onVoiceOption = onVoices,
    )
}
