package com.zenmerex.app.ui.files

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun AnimatedTopBar(
    showTopBar: Boolean,
    topBarHoverSource: MutableInteractionSource,
    topBar: @Composable () -> Unit,
    dark: Boolean,
) {
    // Negative offsets place the bar a third of its height above its slot, so a 90 px bar slides
    // from -30 px.
    AnimatedVisibility(
        visible = showTopBar,
        enter = fadeIn(tween(200)) +
            slideInVertically(tween(200)) { -it / 3 },
        exit = fadeOut(tween(200)) +
            slideOutVertically(tween(200)) { -it / 3 },
    ) {
        // Hover covers the whole column, divider included.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .hoverable(topBarHoverSource),
        ) {
            topBar()
            // The divider sits under the top bar, in light mode only.
            if (!dark) HorizontalDivider()
        }
    }
}

// The bottom bar slides in and out by a third of its height.
private fun bottomBarSlideInOffset(height: Int): Int = height / 3

/**
 * Positive, so a 90 px bar leaves 30 px downward.
 */
private fun bottomBarSlideOutOffset(height: Int): Int = height / 3

@Composable
private fun AnimatedVisibilityScope.BottomHoverableContent(
    bottomBarHoverSource: MutableInteractionSource,
    dark: Boolean,
    bottomBar: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(bottomBarHoverSource),
    ) {
        // The divider sits above the bottom bar, in light mode only.
        if (!dark) HorizontalDivider()
        bottomBar()
    }
}
