/*
 * Draws a desktop scrollbar that sits over the content and stays invisible until it is needed. It
 * fades in while the scroll position changes, while the pointer hovers or drags the bar, or while
 * the pointer is in a strip along the edge, and fades out otherwise. Hovering or dragging the bar
 * also widens it. The edge strip and the scrollbar both start from the caller's modifier, and the
 * strip reports pointer presence into shared state that feeds visibility.
 */
package com.zenmerex.app.platform

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * Thickness of the edge strip that reveals the bar, measured across the scroll axis.
 */
private val EdgeZone = 16.dp
private val Wide = 10.dp
private val Thin = 6.dp

/**
 * How long the bar stays visible after the last change of the scroll position.
 */
const val ScrollbarLingerMillis = 1_000L

@Composable
fun OverlayScrollbar(
    adapter: ScrollbarAdapter,
    moved: () -> Any,
    modifier: Modifier,
    reverseLayout: Boolean,
    horizontal: Boolean,
) {
    val interaction = remember { MutableInteractionSource() }
    val barHovered by interaction.collectIsHoveredAsState()
    val dragging by interaction.collectIsDraggedAsState()
    var nearEdge by remember { mutableStateOf(false) }
    // Shown while the scroll position keeps changing, hidden again after the linger time.
    var scrolling by remember { mutableStateOf(false) }
    // Lets the single LaunchedEffect(Unit) read the newest moved lambda without restarting the
    // collection.
    val currentMoved by rememberUpdatedState(moved)
    LaunchedEffect(Unit) {
        // drop(1) skips the value snapshotFlow emits at start, so the first composition does not
        // flash the bar. collectLatest cancels a pending delay on each new value: changes 300 ms
        // apart keep the bar shown until 1000 ms after the last one.
        snapshotFlow { currentMoved() }.drop(1).collectLatest {
            scrolling = true
            delay(ScrollbarLingerMillis)
            scrolling = false
        }
    }
    // Any one of the four conditions keeps the bar visible.
    val active = scrolling || barHovered || dragging || nearEdge
    // Fades in over 120 ms and out over 450 ms.
    val opacity by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(durationMillis = if (active) 120 else 450),
        label = "scrollbar",
    )
    // Only hovering or dragging the bar itself widens it from 6 to 10 dp; being near the edge does
    // not.
    val thickness by animateDpAsState(
        targetValue = if (barHovered || dragging) Wide else Thin,
        animationSpec = tween(durationMillis = 150),
        label = "scrollbar width",
    )
    val style = LocalScrollbarStyle.current.copy(thickness = thickness)
    if (horizontal) {
        // The edgeHover callback writes nearEdge, which can make the bar visible before the
        // pointer reaches it.
        Box(modifier.fillMaxWidth().height(EdgeZone).edgeHover { nearEdge = it })
        HorizontalScrollbar(
            adapter = adapter,
            modifier = modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, bottom = 3.dp)
                .graphicsLayer { alpha = opacity },
            reverseLayout = reverseLayout,
            style = style,
            interactionSource = interaction,
        )
    } else {
        Box(modifier.fillMaxHeight().width(EdgeZone).edgeHover { nearEdge = it })
        VerticalScrollbar(
            adapter = adapter,
            modifier = modifier
                .fillMaxHeight()
                .padding(top = 4.dp, end = 3.dp, bottom = 4.dp)
                .graphicsLayer { alpha = opacity },
            reverseLayout = reverseLayout,
            style = style,
            interactionSource = interaction,
        )
    }
}

/**
 * Attaches EdgeHoverElement and passes it the callback that receives a Boolean.
 */
private fun Modifier.edgeHover(onHover: (Boolean) -> Unit): Modifier =
    this.then(EdgeHoverElement(onHover))
