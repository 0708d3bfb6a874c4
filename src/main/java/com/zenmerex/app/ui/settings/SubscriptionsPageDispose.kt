package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** При уходе со страницы подписок сбрасывает [SubscriptionsAdd.asked]. */
internal class SubscriptionsPageDispose : DisposableEffectResult {
    override fun dispose() {
        // Clears the request so it does not carry into the next visit.
        SubscriptionsAdd.asked.value = false
    }
}
