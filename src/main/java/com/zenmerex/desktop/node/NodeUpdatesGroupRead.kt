package com.zenmerex.desktop.node

/**
 * Reads the updater state from the node host's root, returned as nullable.
 */
internal suspend fun nodeUpdatesGroupRead(node: NodeHost): NodeUpdater.State? = NodeUpdater.read(node.root)
