package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient

/** Adds each drafted MCP server through the client, one after another. */
suspend fun addMcpServers(
    drafts: List<McpDraft>,
    client: HappierClient,
) {
    // Each add is awaited in turn; if one throws, later drafts are skipped.
    for (d in drafts) {
        client.addMcpServer(
            d.name,
            null,
            d.command,
            d.args,
            d.url,
            d.env,
        )
    }
}
