package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

// Deletes the People chat; a failure is reported through onError.
internal suspend fun deletePeopleChat(
    client: HappierClient,
    s: SessionInfo,
    onError: (String) -> Unit,
) {
    // The failure is turned into a message rather than rethrown. The second argument is the
    // fallback text given to ErrorText.of.
    runCatching { client.deletePeopleChat(s.id) }
        .onFailure { onError(ErrorText.of(it, "Не получилось")) }
}
