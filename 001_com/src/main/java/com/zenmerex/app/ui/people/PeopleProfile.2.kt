package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Общий прогон действия: «занят» на время, при успехе — onGone, ошибка — в error. */
private fun personProfilePageRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onGone: () -> Unit,
    block: suspend () -> Unit
) {
    // Set before launching, so the busy state and the cleared error show at once.
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { block() }
            .onSuccess { onGone() }
            .onFailure { error.value = ErrorText.of(it, "Не получилось") }
        // Reset after either outcome; on success onGone has already run by this point.
        busy.value = false
    }
}

/** Привязка ассистента к человеку по введённому подтверждению. */
private fun personProfilePageLink(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: HappierClient,
    personId: String,
    claim: MutableState<String>
) {
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            // Read inside the coroutine, so the claim holds whatever value it has when the block
            // runs.
            val claimValue = claim.value
            client.linkMyAssistant(personId, claim = claimValue)
        }.onFailure { error.value = ErrorText.of(it, "Не получилось подтвердить") }
        // Success only clears busy here; unlike personProfilePageRun, nothing else is called.
        busy.value = false
    }
}
