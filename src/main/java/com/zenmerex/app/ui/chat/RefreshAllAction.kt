/*
 * Returns a suspend action, run with a CoroutineScope receiver, that calls refreshAll on the
 * captured client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

internal fun refreshAllAction(client: HappierClient): suspend CoroutineScope.() -> Unit = { client.refreshAll() }
