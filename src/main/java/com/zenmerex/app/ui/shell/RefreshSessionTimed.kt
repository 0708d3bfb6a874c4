package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.withTimeoutOrNull

/** [HappierClient.refreshSession] behind a timeout: null when the timeout
 *  runs out, a failed [Result] when the call throws. */
internal suspend fun HappierClient.refreshSessionTimed(sid: String, timeoutMs: Long): Result<SessionInfo?>? =
    withTimeoutOrNull(timeoutMs) { runCatching { refreshSession(sid) } }
