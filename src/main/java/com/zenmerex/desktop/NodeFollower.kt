/*
 * Passes the node directory from DesktopPaths to NodeServiceTask.follow, and holds no state.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.NodeServiceTask

internal class NodeFollower {
    fun follow() {
        NodeServiceTask.follow(DesktopPaths.nodeDir)
    }
}
