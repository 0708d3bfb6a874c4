/*
 * Callback that sets a shared Compose Boolean to true, recomposing whatever reads it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenScheduleAction(
    private val scheduleOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scheduleOpenDelegate.value = true
    }
}
