/*
 * Pointer-input handler for demo shots: opens one pointer-event scope and runs
 * consumeAllPointerEvents in it, so every touch on the shot is consumed.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Обработчик касаний демо-снимка: глушит все жесты.
internal object DemoShotPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope { consumeAllPointerEvents() }
}
