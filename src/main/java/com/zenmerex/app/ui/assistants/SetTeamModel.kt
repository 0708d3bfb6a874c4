package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Sets a team session's model; null sends "default". Failures are ignored. */
internal suspend fun setTeamModel(
    client: HappierClient,
    info: SessionInfo,
    m: String?,
) {
    // Nothing is returned or rethrown, so callers cannot tell whether the model changed.
    runCatching {
        client.setModel(info.id, m ?: "default")
    }
}
