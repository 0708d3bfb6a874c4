package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Дополнительные цвета темы. */
@Immutable
data class ExtraColors(
    val userBubble: Color,   // фон сообщения пользователя
    val codeBackground: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val muted: Color,
    val claude: Color = Color(0xFFC96442),
    // Цвета текста/фокуса; по умолчанию не заданы.
    val userBubbleText: Color = Color.Unspecified,
    val codeText: Color = Color.Unspecified,
    val link: Color = Color.Unspecified,
    /** The warm hue of the agent's reaction chips. */
    val peach: Color = Color(0xFFFFCBA4),
)
