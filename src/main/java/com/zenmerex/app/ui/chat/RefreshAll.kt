/*
 * Delegates a full refresh to the client, returning its result.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun refreshAll(client: HappierClient) = client.refreshAll()
