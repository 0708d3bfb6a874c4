package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable

@Immutable
data class ChatLook(val wallpaper: Wallpaper = Wallpaper(),
                         val outColors: List<Long> = emptyList())

/** Доступ к теме чата. */
val LocalChatStyle = androidx.compose.runtime.staticCompositionLocalOf { com.zenmerex.app.ui.theme.ChatStyle() }

/** Цвет текста в «моих» пузырьках для заданной раскраски: автоконтраст (светлая → тёмный текст, тёмная → белый),
 * если [out] пуст — [theme]. */
fun outInk(out: List<Long>, theme: Long): Long {
    if (out.isEmpty()) return theme
    // Rec. 709 luma weights on the stored channel values, averaged over every colour; pure white
    // gives 1.0, black 0.
    val l = out.map { (androidx.compose.ui.graphics.Color(it).red * 0.2126f
            + androidx.compose.ui.graphics.Color(it).green * 0.7152f
            + androidx.compose.ui.graphics.Color(it).blue * 0.0722f) }.average()
    return if (l > 0.6) 0xFF111111 else 0xFFFFFFFF
}
