package com.zenmerex.app.ui.video

import androidx.compose.ui.graphics.ImageBitmap

/** Duration, size and cover frame of a video. */
class VideoProbe(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val cover: ImageBitmap?,
)
