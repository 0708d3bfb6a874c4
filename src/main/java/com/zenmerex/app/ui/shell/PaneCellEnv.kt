package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable

/**
 * What a pane cell needs from its enclosing split container, bundled into one value.
 *
 * @param grid this container's identity — what drag tokens refer to
 */
internal class PaneCellEnv(
    val grid: Any,
    val panes: ChatPanes,
    val onFocus: (Int) -> Unit,
    val onDrop: (target: Int, side: DropSide, token: String) -> Unit,
    val onClose: (Int) -> Unit,
    val moves: PaneMoves?,
    val content: @Composable (PaneLeaf) -> Unit,
)
