/*
 * Turns a NodeRunner's sessionsBusy call into a callable object and returns its nullable Boolean.
 */
package com.zenmerex.desktop

import com.zenmerex.desktop.node.NodeRunner

internal class NodeRunnerSessionsBusy(private val receiver: NodeRunner) {
    suspend operator fun invoke(): Boolean? = receiver.sessionsBusy()
}
