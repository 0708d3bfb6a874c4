/*
 * Shows a profile panel in one of two forms, chosen by the sheetsAsDialogs flag from
 * windowClass(). In the dialog form the panel is a sized, rounded Surface in a Dialog. In the
 * other form it is an animated layer that fills its space. Content in the dialog form reads
 * LocalProfileWindow as true, and everywhere else it reads the default false. The side panel's
 * shown state stays with the caller: SidePanelButton only reflects that state and reports clicks.
 */
package com.zenmerex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Defaults to false, and only the dialog branch of ProfileWindow provides true.
 */
val LocalProfileWindow = staticCompositionLocalOf { false }

/**
 * Preferred dialog size, which is capped below by the space the dialog actually gets.
 */
val PROFILE_WINDOW_WIDTH = 440.dp
val PROFILE_WINDOW_HEIGHT = 860.dp

@Composable
fun ProfileWindow(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val wc = windowClass()
    if (wc.sheetsAsDialogs) {
        // When hidden in dialog mode, nothing is composed, so there is no exit animation and state
        // remembered inside content is dropped.
        if (!visible) return
        // Turning off usePlatformDefaultWidth lets the Surface's own width apply instead of the
        // platform's default dialog width.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            BoxWithConstraints {
                // Example: with maxWidth 400dp, 0.94 × 400 gives 376dp, so the width is 376dp
                // rather than 440dp; height likewise takes 860dp or 92% of maxHeight, whichever is
                // smaller.
                Surface(
                    modifier = Modifier
                        .width(PROFILE_WINDOW_WIDTH.coerceAtMost(maxWidth * 0.94f))
                        .height(PROFILE_WINDOW_HEIGHT.coerceAtMost(maxHeight * 0.92f)),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.background,
                    shadowElevation = 16.dp
                ) {
                    CompositionLocalProvider(LocalProfileWindow provides true) {
                        OnGlass { content() }
                    }
                }
            }
        }
    } else {
        // Each slide offset is a quarter of the content's full width, e.g. 100dp for content 400dp
        // wide.
        AnimatedVisibility(
            visible = visible,
            modifier = modifier,
            enter = fadeIn() + slideInHorizontally { it / 4 },
            exit = fadeOut() + slideOutHorizontally { it / 4 }
        ) {
            GlassLayer(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}

val SIDE_COLUMN_WIDTH = 360.dp
val CHAT_SIDE_MIN_AREA = 760.dp

@Composable
fun SideColumn(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The divider sits left of the column and is drawn at 60% of outlineVariant's alpha.
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
        GlassLayer(
            color = MaterialTheme.colorScheme.background,
            modifier = Modifier.width(SIDE_COLUMN_WIDTH).fillMaxHeight()
        ) { content() }
    }
}

@Composable
fun SidePanelButton(shown: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The description and tint both follow shown, with the primary color marking the open
        // state.
        Icon(
            Icons.Outlined.ViewSidebar,
            contentDescription = if (shown) "Скрыть панель" else "Показать панель",
            tint = if (shown) MaterialTheme.colorScheme.primary else LocalContentColor.current
        )
    }
}
