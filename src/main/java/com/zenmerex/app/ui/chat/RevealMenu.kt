/*
 * Asks the requester to scroll the reveal rectangle into view, then sets menu to true even when
 * that scroll throws an ordinary exception.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.CancellationException

private suspend fun revealMenu(
    requester: BringIntoViewRequester,
    reveal: Rect,
    menu: MutableState<Boolean>,
) {
    try {
        requester.bringIntoView(reveal)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of opening the menu.
        throw e
    } catch (e: Exception) {
        // Прокрутка не удалась — меню всё равно открываем.
    }
    menu.value = true
}
