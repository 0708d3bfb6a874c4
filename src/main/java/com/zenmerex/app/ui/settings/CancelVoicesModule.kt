package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules

/** Cancels the "voices" module install on the given machine. */
suspend fun cancelVoicesModule(client: HappierClient, machine: String): NodeModules.Status =
    NodeModules.cancel(client, machine, "voices")
