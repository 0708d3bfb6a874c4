/*
 * Turns a NodeRunner's moduleDownloads call into a callable object and returns its nullable Long.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.NodeRunner

internal class NodeRunnerModuleDownloads(private val receiver: NodeRunner) {
    suspend operator fun invoke(): Long? = receiver.moduleDownloads()
}
