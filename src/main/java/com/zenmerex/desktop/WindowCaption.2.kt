package com.zenmerex.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import java.awt.Window
import kotlinx.coroutines.delay

/**
 * Paints the window's native caption in the theme's background and text colours.
 * The colours need the native window, so this waits until the window is displayable.
 */
@Composable
fun CaptionInAppColors(window: Window?) {
    val caption = MaterialTheme.colorScheme.background
    val text = MaterialTheme.colorScheme.onBackground
    LaunchedEffect(window, caption, text) {
        val w = window ?: return@LaunchedEffect
        // Polls every 200 ms until the native peer exists; a change of window or colours cancels
        // this loop and starts a fresh one.
        while (!w.isDisplayable) delay(200)
        WindowCaption.apply(w, caption, text)
    }
}
