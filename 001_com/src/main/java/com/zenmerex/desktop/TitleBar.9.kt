package com.zenmerex.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.menuDropdownContent(
    open: MutableState<Boolean>,
    items: @Composable MenuScope.(onClose: () -> Unit) -> Unit,
) {
    // Each item gets a callback that closes the dropdown.
    val onClose = remember { { setMenuOpen(open, false) } }
    items(MenuScope, onClose)
}

private fun chatTitleBarCaptionSize(
    mainHit: TitleBarHitTest,
    mainDensity: Density,
    coordinates: LayoutCoordinates,
) {
    // The caption height is the measured title bar height in pixels.
    mainHit.captionHeight = coordinates.size.height
    // Converted with the main window's density, so 6dp becomes 12 pixels at density 2.
    mainHit.resizeBorder = with(mainDensity) { 6.dp.toPx() }
}
