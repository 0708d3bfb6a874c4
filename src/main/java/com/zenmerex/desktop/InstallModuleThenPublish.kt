package com.zenmerex.desktop

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import kotlinx.coroutines.delay

internal suspend fun installModuleThenPublish(
    client: HappierClient,
    id: String,
    module: NodeModules.Module,
    container: DesktopContainer,
) {
    // Install failures are swallowed, so the module lines are still republished.
    runCatching { NodeModules.install(client, id, module.id) }
    // Refresh the module lines after a fixed pause, whether or not the install succeeded.
    delay(5_000)
    // Publishing failures are ignored too.
    runCatching { container.publishModuleLines() }
}
