package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Refresh usage while the params are open; failures are ignored. */
private suspend fun refreshParamsUsage(ui: ChatScreenUi, client: HappierClient) {
  // runCatching also swallows CancellationException, so cancellation during refresh isn't
  // rethrown.
  if (ui.paramsOpen) runCatching { client.refreshUsageIfStale() }
}
