package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.ForegroundChat

// Автоозвучка на экране. Видимость речи: флаг видимости и, если задана,
// проверка экрана; без неё — ForegroundChat.canRead().
internal fun autoSpeakOnScreen(
    controller: ChatController,
    speechSurface: Any?,
    liveItems: List<ChatItem>,
    session: SessionInfo?,
    autoSpeak: Boolean,
    onScreen: Boolean,
    speechReady: Boolean,
    speechReadyNow: State<Boolean>,
    speechVisible: State<Boolean>,
    visibilityNow: State<(() -> Boolean)?>,
) = controller.autoSpeak(
    speechSurface, liveItems, session?.seq,
    autoSpeak = autoSpeak, onScreen = onScreen, speechReady = speechReady,
    isSpeechReadyNow = { speechReadyNow.value },
    isSpeechVisible = { speechVisible.value && (visibilityNow.value?.invoke() ?: ForegroundChat.canRead()) },
)
