/*
 * Stops the container's node runner from a suspending caller.
 */
package com.zenmerex.desktop

internal suspend fun stopNodeRunner(container: DesktopContainer) {
    container.nodeRunner.stop()
}
