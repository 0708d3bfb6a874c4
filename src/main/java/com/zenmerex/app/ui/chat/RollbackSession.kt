package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

// A negative target is sent as no target.
private suspend fun rollbackSession(client: HappierClient, id: String, target: Long) { client.rollback(id, if (target >= 0) target else null) }
