package com.zenmerex.app.ui.shell

/**
 * Callbacks a pane tree needs to move panes around, bundled into one value.
 *
 * @param onMove re-place one pane around a target (drag-and-drop between panes)
 * @param release lift a pane out of its own grid and hand back the re-laying-out closure
 *   for the drop that may or may not follow
 * @param onTornOff detach a pane into its own tab
 * @param canTakeTab whether a dragged tab may be spliced into these panes
 * @param onTab splice the incoming [TabDrag] into these panes around a target pane
 */
class PaneMoves(
    val onMove: (from: Int, target: Int, side: DropSide) -> Unit,
    val release: (PaneLeaf) -> () -> Unit,
    val onTornOff: (leaf: PaneLeaf, release: () -> Unit) -> Unit,
    val canTakeTab: (TabDrag.Dragged) -> Boolean,
    val onTab: (TabDrag.Dragged, target: Int, side: DropSide) -> Unit,
)
