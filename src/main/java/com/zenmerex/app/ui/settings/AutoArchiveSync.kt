package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AutoArchive
import com.zenmerex.app.core.sync.HappierClient

/** Coroutine body launched by [AutoArchiveRow]: saves the auto-archive hours, reports a failure, then clears the pending value. */
suspend fun autoArchiveSync(
    client: HappierClient,
    hours: Int,
    failed: MutableState<String?>,
    pending: MutableState<Int?>,
) {
    runCatching {
        client.updateAccountSettings { settings ->
            AutoArchive.withHours(settings, hours)
        }
    }.onFailure { e ->
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    // This runs after success and after failure, because runCatching keeps the exception from
    // escaping. The pending hours are cleared either way.
    pending.value = null
}
