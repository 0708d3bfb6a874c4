package com.zenmerex.app.ui.theme

/** Тема чата: внешность и направление градиента. */
@androidx.compose.runtime.Immutable
data class ChatStyle(
    val look: com.zenmerex.app.ui.theme.ChatLook = com.zenmerex.app.ui.theme.ChatLook(),
    val direction: com.zenmerex.app.ui.theme.GradientDirection = com.zenmerex.app.ui.theme.GradientDirection.Horizontal,
    /** How the chat on screen names its agent (reaction chips and the like). */
    val agentName: String = "Агент",
)
