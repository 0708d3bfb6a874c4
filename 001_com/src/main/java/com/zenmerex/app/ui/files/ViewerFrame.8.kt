package com.zenmerex.app.ui.files

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Bottom column of the viewer: optional overlay text, then the bottom bar that slides in and out.
@Composable
private fun viewerFrameContent(
    overlay: Boolean,
    said: @Composable (m: Modifier) -> Unit,
    visible: Boolean,
    bottomHover: MutableInteractionSource,
    dark: Boolean,
    bottom: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Overlay text sits outside AnimatedVisibility, so it stays on screen while the bar hides;
        // it is drawn only when overlay is true.
        if (overlay) said(Modifier)
        // Fade and slide share one 200 ms tween, so both finish together on enter and exit.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { viewerFrameEnterOffset(it) },
            exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { viewerFrameExitOffset(it) },
        ) {
            // Passing this hands the bar the visibility animation scope.
            viewerFrameBottom(bottomHover, dark, bottom, this)
        }
    }
}

@Composable
private fun viewerMenuIcon(ink: Color) {
    Icon(Icons.Outlined.MoreVert, contentDescription = "Ещё", tint = ink)
}

@Composable
private fun ColumnScope.viewerMenuItems(
    items: @Composable ColumnScope.(close: () -> Unit) -> Unit,
    open: MutableState<Boolean>,
) {
    // Every item gets the same close callback, which sets open to false and dismisses the menu.
    items { open.value = false }
}

@Composable
private fun arrowIcon(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = label, tint = Color.White)
}
