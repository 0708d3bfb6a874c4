package com.zenmerex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * True only when the given measured width is at least [WindowWidth.Expanded]. Call **inside** the
 * content so measurement reflects the real pane size.
 */
fun twoColumns(width: Dp) = WindowWidth.of(width) >= WindowWidth.Expanded

/** The current window's sizing context, if one is provided. */
val LocalWindowClass = staticCompositionLocalOf<WindowClass?> { null }

/**
 * The current window's sizing context. Falls back to the window's container size when
 * [LocalWindowClass] provides none.
 */
@Composable
fun windowClass(): WindowClass = LocalWindowClass.current ?: run {
  // containerSize is in pixels. At density 2, 1680px becomes 840dp, which is Expanded.
  val size = LocalWindowInfo.current.containerSize
  with(LocalDensity.current) { WindowClass.of(size.width.toDp(), size.height.toDp()) }
}

/**
 * Caps content at a comfortable reading/form width and centers it. Default 720dp;
 * [ChatColumnWidth] is a wider cap (1040dp).
 */
val ReadableWidth = 720.dp
val ChatColumnWidth = 1040.dp

/**
 * Order matters. The first fillMaxWidth takes the row and wrapContentWidth centers the child.
 * widthIn caps it, and the last fillMaxWidth stretches content up to that cap. In a 1000dp row the
 * default gives 720dp with 140dp on each side.
 */
fun Modifier.readableWidth(max: Dp = ReadableWidth): Modifier = fillMaxWidth()
  .wrapContentWidth(Alignment.CenterHorizontally)
  .widthIn(max = max).fillMaxWidth()
