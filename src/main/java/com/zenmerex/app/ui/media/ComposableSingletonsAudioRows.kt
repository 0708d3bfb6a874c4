package com.zenmerex.app.ui.media

import androidx.compose.runtime.Composable

/**
 * A single shared instance, so every caller gets the same lambda object.
 */
internal object ComposableSingletonsAudioRows {
   /** Composable content that draws nothing. */
   internal val emptyContent: @Composable () -> Unit = {}
}
