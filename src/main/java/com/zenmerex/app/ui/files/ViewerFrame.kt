/*
 * Builds the frame every file viewer sits in: a body slot for the viewer's content, a top bar with
 * close, title and optional menu, and a bottom bar with caption and actions, placed by a custom
 * multi-content layout. In overlay mode the body fills the whole frame and the bars float over it
 * on a translucent fill. There, one `shown` flag is shared by three writers: pointer movement sets
 * it, an idle timer clears it, and the content flips it through the `ViewerBars` handed down in
 * `LocalViewerBars`. Hovering a bar or opening its menu holds the timer off. The private helpers
 * below build alternative bar pieces: a header, an overflow menu, a measured bottom bar with
 * caption placement, and animated bar slots.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.OpenInNew
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.generated.resources.Res
import com.zenmerex.app.generated.resources.action_close
import com.zenmerex.app.platform.Tooltip
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import com.zenmerex.app.ui.CircleButton

/**
 * The bars of the enclosing [ViewerFrame], for its content to toggle. Null outside a frame.
 */
val LocalViewerBars = staticCompositionLocalOf<ViewerBars?> { null }

/**
 * Fade duration in milliseconds for both bars, used for showing and for hiding.
 */
private const val BARS_MS = 200
/**
 * Time in milliseconds the bars stay after the last counted movement before overlay mode hides
 * them; a Long because `delay` takes one.
 */
private const val BARS_IDLE_MS = 2500L
/**
 * Pointer travel in pixels from the last anchor that must be exceeded before a move counts;
 * smaller jitter neither shows the bars nor restarts the timer.
 */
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
    // When no `LocalViewerChrome` is provided this is null, which turns off both the idle timer
    // and the pointer tracking, so the bars then change only through the `ViewerBars` toggle.
    val chrome = LocalViewerChrome.current
    // In overlay mode the bars hide after a pause and come back on movement.
    var shown by rememberSaveable { mutableStateOf(true) }
    // Outside overlay mode this is always true, so `shown` only has an effect in overlay mode;
    // `shown` is saveable, so a hidden state survives recreation.
    val visible = !overlay || shown
    // Set by the header's More button and cleared by the dropdown's dismiss or by the closing
    // lambda passed into `menu`.
    var menuOpen by remember { mutableStateOf(false) } // while a menu is open the bars stay
    // Each move restarts the idle timer; before the first move the bars stay.
    var movedCount by remember { mutableIntStateOf(0) }

    // Hovering a bar keeps it — moving the mouse *onto* it is not leaving for somewhere else.
    val topHover = remember { MutableInteractionSource() }
    val bottomHover = remember { MutableInteractionSource() }
    // Each of these reads true only while the pointer is over the Box that carries the matching
    // `hoverable` modifier in `topSlot` or `bottomSlot`.
    val overTop by topHover.collectIsHoveredAsState()
    val overBottom by bottomHover.collectIsHoveredAsState()

    // The effect restarts whenever any key changes, which cancels a pending delay. Each counted
    // move bumps `movedCount` and so restarts the 2500 ms countdown, while hovering a bar or
    // opening the menu cancels it outright. Once `shown` turns false the restarted effect finds
    // its condition false and does nothing.
    LaunchedEffect(movedCount, overlay, shown, overTop, overBottom, menuOpen) {
        if (chrome != null && overlay && shown && movedCount != 0 && !overTop && !overBottom && !menuOpen) {
            delay(BARS_IDLE_MS)
            shown = false
        }
    }

    // Lets the content toggle the bars.
    val bars = remember { ViewerBars { shown = !shown } }
    // Dark viewers draw white on black; otherwise the theme's colours.
    val ink = if (dark) Color.White else MaterialTheme.colorScheme.onSurface
    // The subtitle is drawn in `faint`; `barFill` is the solid bar colour used outside overlay
    // mode.
    val faint = if (dark) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant
    val barFill = if (dark) Color.Black else MaterialTheme.colorScheme.surface

    // The title is allowed two lines with an ellipsis. The subtitle gets one line and is skipped
    // when null or blank. The caller supplies the modifier, which the top row uses to give this
    // block the leftover width.
    val words: @Composable (Modifier) -> Unit = { twoLines ->
        Column(twoLines, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = ink, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
    // This renders nothing when `menu` is null. The menu body receives a lambda that closes the
    // dropdown, so its items can dismiss it after a choice.
    val more: @Composable () -> Unit = {
        if (menu != null) {
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = ink) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) { menu { menuOpen = false } }
            }
        }
    }
    // A blank caption is treated like a missing one, so the bottom bar gets a flexible spacer
    // instead of empty text.
    val words2 = caption?.takeIf { it.isNotBlank() }
    // Overlay bars use 55% black so the media stays visible underneath; otherwise the bar uses the
    // solid fill.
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
                // The first action gets its own button. With exactly one action, the More button
                // runs that same action again. With three actions, More opens a dropdown listing
                // all three, including the first, and each item closes the menu before running its
                // action.
                if (actions.isNotEmpty()) {
                    IconButton(onClick = actions.first().onClick) { Icon(actions.first().icon, contentDescription = actions.first().label, tint = ink) }
                    // This state is remembered inside the `if` block, so it is forgotten whenever
                    // the action list becomes empty.
                    var expanded by remember { mutableStateOf(false) }
                    Box {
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
    // The notice is drawn only when non-null, and the caller picks where: top-centre over the body
    // in overlay mode, otherwise just above the bottom bar.
    val said: @Composable (Modifier) -> Unit = { placement ->
        if (notice != null) {
            Text(notice, style = MaterialTheme.typography.bodySmall, modifier = placement)
        }
    }
    // Arrows appear only while the bars are visible and at least one callback exists; a side whose
    // callback is null is still drawn, but disabled.
    val arrows: @Composable BoxScope.() -> Unit = {
        if (visible && (onPrevious != null || onNext != null)) {
            // Previous | next
            Row(Modifier.align(Alignment.Center).padding(horizontal = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                ArrowButton(Icons.Filled.ChevronLeft, "Previous", onPrevious, Color.White)
                ArrowButton(Icons.Filled.ChevronRight, "Next", onNext, Color.White)
            }
        }
    }
    // Children draw in order, so the arrows and the overlay notice sit above the viewer's content;
    // the provider lets that content reach `bars`.
    val body: @Composable () -> Unit = {
        CompositionLocalProvider(LocalViewerBars provides bars) {
            Box(Modifier.fillMaxSize()) {
                content()
                arrows()
                if (overlay) said(Modifier.align(Alignment.TopCenter).padding(16.dp))
            }
        }
    }
    // Wrapping the bar in a hoverable Box feeds `overTop`, which the idle effect uses to keep the
    // bar up while the pointer is on it.
    val topSlot: @Composable () -> Unit = {
        AnimatedVisibility(visible, enter = fadeIn(tween(BARS_MS)), exit = fadeOut(tween(BARS_MS))) {
            Box(Modifier.hoverable(topHover)) { top() }
        }
    }
    val bottomSlot: @Composable () -> Unit = {
        Column {
            // Outside overlay mode the notice is part of the bottom slot, so its height adds to
            // `bottomH` and shrinks the body.
            if (!overlay) said(Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            AnimatedVisibility(visible, enter = fadeIn(tween(BARS_MS)), exit = fadeOut(tween(BARS_MS))) {
                Box(Modifier.hoverable(bottomHover)) { bottom() }
            }
        }
    }
    // The three slots are measured as separate lists, in this order, which the destructuring in
    // the measure policy relies on.
    Layout(
        contents = listOf(body, topSlot, bottomSlot),
        // Movement brings hidden bars back; it is only tracked where the bars can hide.
        modifier = modifier.fillMaxSize().background(if (dark) Color.Black else MaterialTheme.colorScheme.background).pointerInput(chrome != null, overlay) {
            // The pointer handler restarts when `chrome` presence or `overlay` changes; otherwise
            // the block returns at once and no movement is tracked.
            if (chrome != null && overlay) {
                awaitPointerEventScope {
                    var anchor: Offset? = null
                    while (true) {
                        // Reading on the Initial pass sees each event before the content does, and
                        // nothing is consumed, so the viewer's own gestures still work.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // An event without pointer changes is skipped.
                        val position = event.changes.firstOrNull()?.position ?: continue
                        val from = anchor
                        // The first event only sets the anchor and counts no move, which together
                        // with the `movedCount != 0` test keeps the bars up until real movement.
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
            // The policy captures `overlay`, so it is remembered per value and rebuilt when the
            // mode changes.
            MultiContentMeasurePolicy { (contentPart, topPart, bottomPart), c ->
                val w = c.maxWidth
                val h = c.maxHeight
                // Each bar gets exactly the frame width and any height up to the frame height.
                val bar = Constraints(w, w, 0, h)
                val tops = topPart.map { it.measure(bar) }
                val bottoms = bottomPart.map { it.measure(bar) }
                // A slot that emits no layout gives an empty list and so a height of 0, as the top
                // slot does once its bar has finished fading out.
                val topH = tops.maxOfOrNull { it.height } ?: 0
                val bottomH = bottoms.maxOfOrNull { it.height } ?: 0
                // Over the media the content takes the whole frame; otherwise it sits between the bars.
                val contentH = if (overlay) h else (h - topH - bottomH).coerceAtLeast(0)
                val bodies = contentPart.map { it.measure(Constraints.fixed(w, contentH)) }
                layout(w, h) {
                    // Placement order sets drawing order: the body first, then the bars on top of
                    // it.
                    bodies.forEach { it.place(0, if (overlay) 0 else topH) }
                    tops.forEach { it.place(0, 0) }
                    // Each bottom child is aligned to the bottom edge by its own height.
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
    // A missing callback disables the button instead of hiding it, so both arrows keep their
    // positions.
    val enabled = onClick != null
    Box(modifier = Modifier.padding(horizontal = 10.dp)) {
        IconButton(
            onClick = { onClick?.invoke() },
            enabled = enabled,
        ) {
            // A disabled arrow is drawn at 35% of the tint's alpha.
            Icon(
                icon,
                contentDescription = description,
                tint = if (enabled) tint else tint.copy(alpha = 0.35f),
                modifier = Modifier.size(34.dp),
            )
        }
    }
}

/**
 * Overflow menu button for the viewer header. Tapping it opens a dropdown
 * holding [items]; every change of the open state is reported to [onOpen].
 */
@Composable
private fun ViewerMenu(
    ink: Color,
    onOpen: (Boolean) -> Unit,
    items: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    // Reading the value here keys the effect on it. The effect also runs on first composition, so
    // `onOpen(false)` is reported once before any tap.
    val isOpen = open.value
    // Notify the caller each time the menu opens or closes.
    LaunchedEffect(isOpen) { onOpen(open.value) }
    // The lambda is remembered, so the dropdown gets the same instance on every recomposition.
    val dismiss = remember { { open.value = false } }

    Box {
        IconButton(
            onClick = { open.value = true },
            icon = {
                Icon(
                    imageVector = Icons.Outlined.OpenInNew,
                    contentDescription = null,
                    tint = ink,
                )
            },
        )
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = dismiss,
        ) {
            // Items receive their own closing lambda, which does what `dismiss` does.
            items { open.value = false }
        }
    }
}

/** Tappable prev/next arrow: glyph on a translucent dark circle. */
@Composable
private fun Arrow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The padding is applied before the background, so the dark circle is drawn inside an 8 dp
    // margin around the button.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(8.dp)
            .background(Color.Black.copy(alpha = 0.35f), CircleShape),
        icon = {
            androidx.compose.material3.Icon(
                imageVector = icon,
                contentDescription = label,
                tint = Color.White,
            )
        },
    )
}

/**
 * Bottom bar: the word area, the action controls, and — when supplied —
 * the caption. The caption sits centred between words and actions when the
 * space left between them is wide enough; otherwise it falls back to a row
 * of its own above them. The choice depends on measured sizes, so it is
 * made in the layout pass.
 */
@Composable
private fun BottomBar(
    modifier: Modifier,
    words: @Composable () -> Unit,
    caption: (@Composable () -> Unit)?,
    actions: @Composable () -> Unit,
) {
    // This gap separates words, caption and actions, and half of it separates the caption's own
    // row from the bar.
    val gap = 12.dp
    // The inline test depends on whether `caption` is null, so the policy is rebuilt when that
    // lambda changes.
    val policy = remember(caption) {
        MeasurePolicy { measurables, constraints ->
            val wordsM = measurables[0]
            val captionM = measurables[1]
            val actionsM = measurables[2]
            val width = constraints.maxWidth
            val gapPx = gap.roundToPx()
            // Zero minimums let each part take its natural size instead of being stretched to the
            // bar.
            val freeConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val actionsPlaceable = actionsM.measure(freeConstraints)
            // Words and actions each get at least a quarter of the bar; the caption
            // goes between them only if the middle is wide enough.
            val side = maxOf(actionsPlaceable.width, width / 4)
            val between = width - 2 * side - 2 * gapPx
            // On narrow bars `between` can be negative, which also fails this test and moves the
            // caption to its own row.
            val inline = caption != null && between >= 120.dp.roundToPx()
            val captionPlaceable = if (caption == null) {
                null
            } else {
                // An inline caption is capped at the middle gap; a caption on its own row may use
                // the full bar width.
                captionM.measure(freeConstraints.copy(maxWidth = if (inline) between else width))
            }

            // Inline, the words are held to their quarter; otherwise they may use everything left
            // of the actions and gap, clamped at zero below.
            val wordsMax = if (inline) side else width - actionsPlaceable.width - gapPx
            val wordsPlaceable = wordsM.measure(freeConstraints.copy(maxWidth = wordsMax.coerceAtLeast(0)))

            // Height of the caption's own row above the bar, if it has one.
            val above = if (captionPlaceable != null && !inline) captionPlaceable.height + gapPx / 2 else 0
            // The bar row is as tall as its tallest part, counting the caption only when it is
            // inline; every part is then centred vertically in that height.
            val rowHeight = maxOf(
                actionsPlaceable.height,
                maxOf(wordsPlaceable.height, if (inline) captionPlaceable?.height ?: 0 else 0),
            )
            layout(width, above + rowHeight) {
                if (captionPlaceable != null) {
                    if (inline) {
                        captionPlaceable.place(
                            (width - captionPlaceable.width) / 2,
                            above + (rowHeight - captionPlaceable.height) / 2,
                        )
                    } else {
                        // On its own row the caption is centred horizontally at the top.
                        captionPlaceable.place((width - captionPlaceable.width) / 2, 0)
                    }
                }
                wordsPlaceable.place(0, above + (rowHeight - wordsPlaceable.height) / 2)
                actionsPlaceable.place(
                    width - actionsPlaceable.width,
                    above + (rowHeight - actionsPlaceable.height) / 2,
                )
            }
        }
    }
    // An empty Box still stands in for a null caption, so the policy's three measurables always
    // exist.
    Layout(
        content = {
            Box { words() }
            Box { caption?.invoke() }
            Box { actions() }
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * These accessors let state holders be read and written through `get()` and `set()`, as
 * `ViewerMenuHost` does with `menuOpen`.
 */
private fun MutableIntState.get(): Int = intValue
private fun MutableIntState.set(value: Int) { intValue = value }

/**
 * `State` gets only a reader; `MutableState<Boolean>` gets both a reader and a writer.
 */
private fun State<Boolean>.get(): Boolean = value
private fun MutableState<Boolean>.get(): Boolean = value
private fun MutableState<Boolean>.set(value: Boolean) { this.value = value }

/** Заголовок окна: имя + необязательный подзаголовок. */
@Composable
private fun ViewerHeader(title: String, ink: Color, subtitle: String?, faint: Color, modifier: Modifier = Modifier) {
    // The title and subtitle are held to one line each. Unlike `words`, a blank but non-null
    // subtitle still takes a line here.
    Column(modifier = modifier) {
        AppText(title, color = ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle != null) {
            AppText(subtitle, color = faint, style = MaterialTheme.typography.labelMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Меню просмотрщика, если оно задано. */
@Composable
private fun ViewerMenuHost(
    menu: (@Composable ColumnScope.(onDismiss: () -> Unit) -> Unit)?,
    ink: Color,
    menuOpen: MutableState<Boolean>,
) {
    // When a menu is given, its open state is mirrored into `menuOpen` through `ViewerMenu`'s open
    // callback.
    if (menu != null) {
        ViewerMenu(ink, { menuOpen.set(it) }, menu)
    }
}

/**
 * A 36 dp strip in the bar colour holding the chrome's window buttons, pushed to the end and
 * aligned to the top.
 */
@Composable
private fun ViewerTopBar(barColor: Color, chrome: ViewerChrome, onClose: () -> Unit, ink: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(barColor),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) { chrome.WindowButtons(onClose, ink) }
}

/**
 * A close glyph in the ink colour.
 */
@Composable
private fun CloseIcon(ink: Color) {
    Icon(Icons.Outlined.Close, "Закрыть", tint = ink)
}

/**
 * With chrome, the top bar is only the chrome's drag area holding a round close button. Without
 * chrome, it is a row kept clear of the status bar that holds close, the words and the menu.
 */
@Composable
private fun TopBar(
    chrome: ViewerChrome?,
    barColor: Color,
    onClose: () -> Unit,
    ink: Color,
    words: @Composable (Modifier) -> Unit,
    more: @Composable () -> Unit,
) {
    if (chrome != null) {
        // In this branch only the close button is shown; the title and menu are left out.
        chrome.DragArea {
            CircleButton(onClose, barColor, ink) {
                Icon(Icons.Default.Close, stringResource(Res.string.action_close), tint = ink)
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().background(barColor).statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClose) {
                Icon(Icons.Default.Close, stringResource(Res.string.action_close), tint = ink)
            }
            // The words take the leftover width, so the `more` button stays at the row's end.
            words(Modifier.weight(1f).padding(start = 4.dp))
            more()
        }
    }
}

/** The card's controls: the words field, an optional caption, then the actions and `more`. */
@Composable
private fun CardBar(
    words: @Composable (Modifier) -> Unit,
    caption: String?,
    actions: List<ViewerAction>,
    more: @Composable () -> Unit,
    ink: Color,
) {
    // Everything is centred in a single column: the words, then the caption, then one row of
    // actions.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        words(Modifier)
        // The caption is centred and cut to three lines with an ellipsis.
        caption?.let { c ->
            AppText(
                c,
                color = ink,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each action shows its label both as a tooltip and as the icon's description.
            actions.forEach { a ->
                Tooltip(a.label) {
                    IconButton(a.onClick) {
                        Icon(a.icon, a.label, tint = ink)
                    }
                }
            }
            more()
        }
    }
}

// Bottom area of the viewer. With chrome it is the shared BottomBar; without chrome it is a
// plain bar holding the caption and the action icons, or only the navigation-bar inset when
// there is nothing to show.
@Composable
private fun ViewerFrameBottomBar(
    chrome: ViewerChrome?,
    barColor: Color,
    caption: String?,
    actions: List<ViewerAction>,
    words: @Composable RowScope.() -> Unit,
    ink: Color,
    more: @Composable () -> Unit,
) {
    if (chrome != null) {
        BottomBar(
            Modifier.fillMaxWidth().background(barColor).padding(horizontal = 16.dp, vertical = 8.dp),
            { Row { words() } },
            caption?.let { c -> { AppText(c, color = ink) } },
            {
                actions.forEach { a ->
                    IconButton(a.onClick) {
                        Icon(a.icon, a.label, tint = ink)
                    }
                }
                more()
            },
        )
    } else if (caption == null && actions.isEmpty()) {
        // With nothing to show, only the navigation-bar inset is kept, so the content stays clear
        // of the system bar.
        Spacer(Modifier.navigationBarsPadding())
    } else {
        // The caption is allowed four lines, above an evenly spaced row of action icons; the inset
        // padding lifts both above the navigation bar.
        Column(Modifier.fillMaxWidth().background(barColor).navigationBarsPadding()) {
            caption?.let {
                AppText(
                    it,
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (actions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    actions.forEach { a ->
                        IconButton(a.onClick) {
                            Icon(a.icon, a.label, tint = ink)
                        }
                    }
                }
            }
        }
    }
}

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
    // In overlay mode the notice is stacked directly above the animated bar.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        if (overlay) said(Modifier)
        // The positive offsets start and end the bar below its resting place while it fades.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { bottomBarSlideInOffset(it) },
            exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { bottomBarSlideOutOffset(it) },
        ) {
            BottomHoverableContent(bottomHover, dark, bottom)
        }
    }
}

/**
 * The overflow glyph in the ink colour.
 */
@Composable
private fun viewerMenuIcon(ink: Color) {
    Icon(Icons.Outlined.MoreVert, contentDescription = "Ещё", tint = ink)
}

/**
 * Hands the items a closer that clears the shared `open` state.
 */
@Composable
private fun ColumnScope.viewerMenuItems(
    items: @Composable ColumnScope.(close: () -> Unit) -> Unit,
    open: MutableState<Boolean>,
) {
    items { open.value = false }
}

/**
 * Arrow glyphs are always white.
 */
@Composable
private fun arrowIcon(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = label, tint = Color.White)
}

/**
 * The top bar fades while sliding a third of its height, with a negative offset so it moves
 * upward. A divider follows the bar on light frames only, and hovering the column feeds
 * `topBarHoverSource`.
 */
@Composable
private fun AnimatedTopBar(
    showTopBar: Boolean,
    topBarHoverSource: MutableInteractionSource,
    topBar: @Composable () -> Unit,
    dark: Boolean,
) {
    AnimatedVisibility(
        visible = showTopBar,
        enter = fadeIn(tween(200)) +
            slideInVertically(tween(200)) { -it / 3 },
        exit = fadeOut(tween(200)) +
            slideOutVertically(tween(200)) { -it / 3 },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .hoverable(topBarHoverSource),
        ) {
            topBar()
            if (!dark) HorizontalDivider()
        }
    }
}

// The bottom bar slides in and out by a third of its height.
private fun bottomBarSlideInOffset(height: Int): Int = height / 3

/**
 * A 90 px bar, for example, enters from 30 px below and leaves toward 30 px below.
 */
private fun bottomBarSlideOutOffset(height: Int): Int = height / 3

/**
 * Must be called inside an `AnimatedVisibility` content block. On light frames a divider sits
 * above the bar, and hover over the whole column is reported to `bottomBarHoverSource`.
 */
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
        if (!dark) HorizontalDivider()
        bottomBar()
    }
}
