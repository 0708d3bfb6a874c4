package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.ForegroundChat

/** Передаёт контроллеру текущее состояние для авто-озвучивания ответов. */
fun runAutoSpeak(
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
    surface = speechSurface,
    items = liveItems,
    sessionSeq = session?.seq,
    enabled = autoSpeak,
    onScreen = onScreen,
    chatVisible = speechReady,
    speechReady = { speechReadyNow.value },
    visible = { speechVisible.value && (visibilityNow.value?.invoke() ?: ForegroundChat.canRead()) },
)
