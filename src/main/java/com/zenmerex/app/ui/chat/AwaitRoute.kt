/*
 * Waits for the deferred route; rethrows its failure or cancellation.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.SttRoute
import kotlinx.coroutines.Deferred

private suspend fun Deferred<SttRoute>.awaitRoute(): SttRoute = await()
