/*
 * Reads the node updater's state from the node's root, possibly null.
 */
package com.zenmerex.desktop.node

fun readNodeUpdateState(node: NodeHost): NodeUpdater.State? =
    NodeUpdater.read(node.root)
