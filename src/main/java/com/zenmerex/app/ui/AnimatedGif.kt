package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.delay

/**
 * Покадрово проигрывает [GifPictures] с их задержками (по умолчанию 100 мс на кадр) и отдаёт
 * текущий кадр. Анимация идёт только при двух и более кадрах.
 */
@Composable
fun rememberGifFrame(gif: GifPictures?): ImageBitmap? {
    // Keyed on gif, so a new animation restarts from frame 0.
    val index = remember(gif) { mutableIntStateOf(0) }
    LaunchedEffect(gif) {
        if (gif == null || gif.frames.size < 2) return@LaunchedEffect
        while (true) {
            // A frame with no delay entry waits 100 ms.
            delay(gif.delaysMs.getOrElse(index.intValue) { 100 }.toLong())
            // The index wraps around: with three frames it goes 0, 1, 2, 0.
            index.intValue = (index.intValue + 1) % gif.frames.size
        }
    }
    return gif?.frames?.getOrNull(index.intValue)
}
