/*
 * Reads the updater state from the node host's root through NodeUpdater.read.
 */
package com.zenmerex.desktop.node

internal suspend fun nodeUpdatesValueRead(node: NodeHost): NodeUpdater.State = NodeUpdater.read(node.root)
