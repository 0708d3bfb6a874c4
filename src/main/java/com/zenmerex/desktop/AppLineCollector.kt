/*
 * Ignores the values themselves: any emitted pair of update status and install wait makes the
 * container republish the app line.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.desktop.update.AppUpdater
import kotlinx.coroutines.flow.FlowCollector

internal class AppLineCollector(private val container: DesktopContainer) :
    FlowCollector<Pair<AppUpdater.Status, InstallWhenFree.Wait>> {
    override suspend fun emit(value: Pair<AppUpdater.Status, InstallWhenFree.Wait>) {
        container.publishAppLine()
    }
}
