package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

/** A thumbnail's load progress. Three outcomes, drawn three ways, so "failed"
 *  is never shown as "still loading". */
sealed interface ThumbState {
    /** Still building. */
    data object Loading : ThumbState
    /** Ready to draw. */
    data class Ready(val bmp: ImageBitmap) : ThumbState
    /** Gave up. */
    data class Failed(val why: String) : ThumbState
}
