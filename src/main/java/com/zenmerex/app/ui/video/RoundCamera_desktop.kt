package com.zenmerex.app.ui.video

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.zenmerex.desktop.video.MfWebcam

/**
 * Камера кружков на компьютере — через веб-камеру [MfWebcam].
 */
@Composable
fun rememberRoundCamera(): RoundCamera {
    // remember keeps one WebcamRound for the composition, so the refresh and the cancel on dispose
    // below act on the same instance.
    val camera = remember { WebcamRound(MfWebcam) }
    // Заранее узнаём состояние камеры.
    LaunchedEffect(camera) { camera.refresh() }
    // Уходя с экрана, обрываем запись.
    DisposableEffect(camera) { onDispose { camera.cancel() } }
    return camera
}
