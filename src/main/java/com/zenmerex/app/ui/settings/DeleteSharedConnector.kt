/*
 * Removes a catalog connector through the client, sending only the connector's id.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Deletes a shared connector. */
suspend fun deleteSharedConnector(
    client: HappierClient,
    connector: HappierClient.CatalogMcp,
) {
    client.deleteMcpServer(
        connector.id,
    )
}
