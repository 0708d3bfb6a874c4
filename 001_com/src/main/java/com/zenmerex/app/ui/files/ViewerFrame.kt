package com.zenmerex.app.ui.files

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The bars of the enclosing [ViewerFrame], for its content to toggle. Null outside a frame.
 */
val LocalViewerBars = staticCompositionLocalOf<ViewerBars?> { null }

private const val BARS_MS = 200
private const val BARS_IDLE_MS = 2500L
private const val MOVE_SLOP_PX = 6f

/**
 * Shared top/bottom chrome for every file viewer: a bar with close + title on top, and a
 * bottom bar with metadata (caption) + external actions. Viewers only supply the body.
 */
@Composable
fun ViewerFrame(
    title: String,
    subtitle: String?,
    caption: String?,
    dark: Boolean,
    actions: List<ViewerAction>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    menu: @Composable (ColumnScope.(() -> Unit) -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    notice: String? = null,
    overlay: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val chrome = LocalViewerChrome.current
    // In overlay mode the bars hide after a pause and come back on movement.
    var shown by rememberSaveable { mutableStateOf(true) }
    // Outside overlay mode the bars are always visible, whatever the toggle says.
    val visible = !overlay || shown
    var menuOpen by remember { mutableStateOf(false) } // while a menu is open the bars stay
    // Each move restarts the idle timer; before the first move the bars stay.
    var movedCount by remember { mutableIntStateOf(0) }

    // Hovering a bar keeps it — moving the mouse *onto* it is not leaving for somewhere else.
    val topHover = remember { MutableInteractionSource() }
    val bottomHover = remember { MutableInteractionSource() }
    val overTop by topHover.collectIsHoveredAsState()
    val overBottom by bottomHover.collectIsHoveredAsState()

    // Any change to a key cancels the pending delay and starts it again. A further move, hovering
    // a bar or opening a menu therefore postpones hiding or stops it.
    LaunchedEffect(movedCount, overlay, shown, overTop, overBottom, menuOpen) {
        // The bars hide only when a chrome is provided, the frame is in overlay mode, the bars are
        // shown, at least one move has happened, and neither bar is hovered nor a menu open.
        if (chrome != null && overlay && shown && movedCount != 0 && !overTop && !overBottom && !menuOpen) {
            delay(BARS_IDLE_MS)
            shown = false
        }
    }

    // Lets the content toggle the bars.
    val bars = remember { ViewerBars { shown = !shown } }
    // Dark viewers draw white on black; otherwise the theme's colours.
    val ink = if (dark) Color.White else MaterialTheme.colorScheme.onSurface
    val faint = if (dark) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant
    val barFill = if (dark) Color.Black else MaterialTheme.colorScheme.surface

    val words: @Composable (Modifier) -> Unit = { twoLines ->
        Column(twoLines, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = ink, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
    val more: @Composable () -> Unit = {
        if (menu != null) {
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = ink) }
                // The menu gets a close callback so its items can dismiss it, which also lets the
                // idle timer resume.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) { menu { menuOpen = false } }
            }
        }
    }
    val words2 = caption?.takeIf { it.isNotBlank() }
    // In overlay mode the bars are translucent so the media shows through.
    val barColor = if (overlay) Color.Black.copy(alpha = 0.55f) else barFill
    val top: @Composable () -> Unit = {
        Surface(color = barColor, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = ink) }
                Spacer(Modifier.width(12.dp))
                words(Modifier.weight(1f))
                more()
            }
        }
    }
    val bottom: @Composable () -> Unit = {
        Surface(color = barColor, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) {
                if (words2 != null) {
                    Text(
                        words2,
                        color = ink,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                if (actions.isNotEmpty()) {
                    // The first action gets a direct button. The overflow list below still
                    // includes it.
                    IconButton(onClick = actions.first().onClick) { Icon(actions.first().icon, contentDescription = actions.first().label, tint = ink) }
                    var expanded by remember { mutableStateOf(false) }
                    Box {
                        // With a single action the overflow button runs it directly instead of
                        // opening a one-item list.
                        IconButton(onClick = { if (actions.size == 1) actions.first().onClick() else expanded = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = ink)
                        }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            actions.forEach { action ->
                                DropdownMenuItem(text = { Text(action.label) }, onClick = { expanded = false; action.onClick() })
                            }
                        }
                    }
                }
            }
        }
    }
    val said: @Composable (Modifier) -> Unit = { placement ->
        if (notice != null) {
            Text(notice, style = MaterialTheme.typography.bodySmall, modifier = placement)
        }
    }
    val arrows: @Composable BoxScope.() -> Unit = {
        if (visible && (onPrevious != null || onNext != null)) {
            // Previous | next
            Row(Modifier.align(Alignment.Center).padding(horizontal = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                ArrowButton(Icons.Filled.ChevronLeft, "Previous", onPrevious, Color.White)
                ArrowButton(Icons.Filled.ChevronRight, "Next", onNext, Color.White)
            }
        }
    }
    val body: @Composable () -> Unit = {
        CompositionLocalProvider(LocalViewerBars provides bars) {
            Box(Modifier.fillMaxSize()) {
                content()
                arrows()
                // In overlay mode the notice floats over the content at the top. Otherwise it sits
                // just above the bottom bar.
                if (overlay) said(Modifier.align(Alignment.TopCenter).padding(16.dp))
            }
        }
    }
    val topSlot: @Composable () -> Unit = {
        AnimatedVisibility(visible, enter = fadeIn(tween(BARS_MS)), exit = fadeOut(tween(BARS_MS))) {
            // The hover source feeds the idle check, so the bar stays while the pointer rests on
            // it.
            Box(Modifier.hoverable(topHover)) { top() }
        }
    }
    val bottomSlot: @Composable () -> Unit = {
        Column {
            if (!overlay) said(Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            AnimatedVisibility(visible, enter = fadeIn(tween(BARS_MS)), exit = fadeOut(tween(BARS_MS))) {
                Box(Modifier.hoverable(bottomHover)) { bottom() }
            }
        }
    }
    Layout(
        contents = listOf(body, topSlot, bottomSlot),
        // Movement brings hidden bars back; it is only tracked where the bars can hide.
        modifier = modifier.fillMaxSize().background(if (dark) Color.Black else MaterialTheme.colorScheme.background).pointerInput(chrome != null, overlay) {
            // The keys restart this block when the chrome or overlay changes, so tracking starts
            // and stops with them.
            if (chrome != null && overlay) {
                awaitPointerEventScope {
                    var anchor: Offset? = null
                    while (true) {
                        // The Initial pass sees each event before the content does, and nothing
                        // here consumes it, so gestures inside the viewer still work while the
                        // movement is noted.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Events with no pointer changes carry no position and are skipped.
                        val position = event.changes.firstOrNull()?.position ?: continue
                        val from = anchor
                        // The first position only sets the anchor, so a pointer that appears
                        // without moving neither shows the bars nor starts the timer.
                        if (from == null) {
                            anchor = position
                        } else if ((position - from).getDistance() > MOVE_SLOP_PX) {
                            anchor = position
                            movedCount++
                            shown = true
                        }
                    }
                }
            }
        },
        measurePolicy = remember(overlay) {
            // These names follow the order of the contents list: body, then top slot, then bottom
            // slot.
            MultiContentMeasurePolicy { (contentPart, topPart, bottomPart), c ->
                val w = c.maxWidth
                val h = c.maxHeight
                val bar = Constraints(w, w, 0, h)
                val tops = topPart.map { it.measure(bar) }
                val bottoms = bottomPart.map { it.measure(bar) }
                // A slot whose bar has faded out measures to zero height. An empty list also gives
                // 0.
                val topH = tops.maxOfOrNull { it.height } ?: 0
                val bottomH = bottoms.maxOfOrNull { it.height } ?: 0
                // Over the media the content takes the whole frame; otherwise it sits between the bars.
                val contentH = if (overlay) h else (h - topH - bottomH).coerceAtLeast(0)
                val bodies = contentPart.map { it.measure(Constraints.fixed(w, contentH)) }
                layout(w, h) {
                    // The bars are placed after the body so they draw over it, which matters in
                    // overlay mode where the content spans the whole frame.
                    bodies.forEach { it.place(0, if (overlay) 0 else topH) }
                    tops.forEach { it.place(0, 0) }
                    // In non-overlay mode the bottom slot also holds the notice, so its height
                    // includes it.
                    bottoms.forEach { it.place(0, h - it.height) }
                }
            }
        },
    )
}

@Composable
private fun ArrowButton(
    icon: ImageVector,
    description: String,
    onClick: (() -> Unit)?,
    tint: Color,
) {
    // A missing callback disables the arrow and dims it to 35% alpha, while it still holds its
    // place in the row.
    val enabled = onClick != null
    Box(modifier = Modifier.padding(horizontal = 10.dp)) {
        IconButton(
            onClick = { onClick?.invoke() },
            enabled = enabled,
        ) {
            Icon(
                icon,
                contentDescription = description,
                tint = if (enabled) tint else tint.copy(alpha = 0.35f),
                modifier = Modifier.size(34.dp),
            )
        }
    }
}
