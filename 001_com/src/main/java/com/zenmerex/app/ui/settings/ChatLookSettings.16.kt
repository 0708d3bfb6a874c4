package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.Wallpaper

// Agent answer in the chat example; bubbles get a wider horizontal inset.
@Composable
private fun ChatExampleAnswer(text: String, agentInk: Long, agentBubbles: Boolean) {
    val bubble = Modifier.padding(horizontal = if (agentBubbles) 12.dp else 2.dp, vertical = 7.dp)
    Message(text, agentInk, bubble)
}

/**
 * Copies the current look for the chosen mode, so every field except the wallpaper keeps its
 * value.
 */
private fun withWallpaper(dark: Boolean, wallpaper: Wallpaper, choice: ThemeChoice): ThemeChoice {
    return choice.withLook(dark, choice.look(dark).copy(wallpaper = wallpaper))
}

/**
 * Same as withWallpaper, but replaces the whole message list at once.
 */
private fun withMessages(dark: Boolean, messages: List<MessageLook>, choice: ThemeChoice): ThemeChoice {
    return choice.withLook(dark, choice.look(dark).copy(messages = messages))
}
