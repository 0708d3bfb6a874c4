/*
 * Holds Compose UI fragments for the video controls as fields of one object, so each lambda is
 * created once and the same instance is handed out every time it is read. Two take a progress
 * fraction and a dragging flag and draw a white SeekLine inside a full-width 44dp strip. Three
 * draw white Material icons for the mini-window, open and close actions. None keeps state: each
 * draws only from its arguments or from constants.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.media.SeekLine

@Suppress("unused")
object ComposableSingletons_VideoViewsKt {
    /**
     * The fixed 44dp height with Center alignment keeps SeekLine vertically centered whatever its
     * own height; shown goes through unchanged as progress.
     */
    internal val lambda1496054274: @Composable (Float, Boolean) -> Unit = { shown: Float, dragging: Boolean ->
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(44.dp), contentAlignment = Alignment.Center) {
            SeekLine(progress = shown, dragging = dragging, color = Color.White)
        }
    }

    /**
     * Same layout and arguments as lambda1496054274, held as a separate instance.
     */
    internal val lambda_650127440: @Composable (Float, Boolean) -> Unit = { shown: Float, dragging: Boolean ->
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(44.dp), contentAlignment = Alignment.Center) {
            SeekLine(progress = shown, dragging = dragging, color = Color.White)
        }
    }

    /**
     * With no size modifier, Icon falls back to its default 24dp, larger than the 18dp and 20dp
     * icons below.
     */
    internal val lambda868859377: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.PictureInPictureAlt,
            contentDescription = "Мини-окно",
            tint = Color.White
        )
    }

    /**
     * The contentDescription string is the label that accessibility services read aloud.
     */
    internal val lambda1293821870: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.OpenInFull,
            contentDescription = "Открыть видео",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

    /**
     * At 20dp, this icon is slightly larger than the 18dp open icon.
     */
    internal val lambda344671717: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Закрыть видео",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
