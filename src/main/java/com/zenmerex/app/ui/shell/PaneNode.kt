package com.zenmerex.app.ui.shell

/**
 * A tile-layout node: a [PaneLeaf] is one pane (one chat placement); a [PaneSplit] divides
 * its tile among children. Every node carries a numeric [id].
 */
sealed interface PaneNode { val id: Int }
