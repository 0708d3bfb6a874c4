package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Coroutine body launched by [AutoContinueRow]: saves the auto-continue-after-limit flag, reports a failure, then clears the pending value. */
suspend fun autoContinueSync(
    client: HappierClient,
    on: Boolean,
    failed: MutableState<String?>,
    pending: MutableState<Boolean?>,
) {
    runCatching {
        client.setAutoContinueAfterLimit(on)
    }.onFailure { e ->
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    // The pending flag is dropped whether or not the save failed. runCatching stops the exception
    // here, so this line is always reached.
    pending.value = null
}
