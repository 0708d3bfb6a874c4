/*
 * Sends the connector's id and the enabled flag to the client's setMcpEnabled.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Enable/disable a shared connector. */
suspend fun setSharedConnectorEnabled(
    client: HappierClient,
    connector: HappierClient.CatalogMcp,
    enabled: Boolean,
) {
    client.setMcpEnabled(
        connector.id,
        enabled,
    )
}
