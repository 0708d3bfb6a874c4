package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// На каждый правый клик заранее передаём меню актуальный список действий.
internal suspend fun AwaitPointerEventScope.prepareOnRightPress(
    menu: AttachmentMenu,
    take: State<() -> List<MessageAction>>,
) {
    while (true) {
        // Main pass runs after all Initial-pass handlers for the same event, such as
        // closeExtrasOnRightPress.
        val event = awaitPointerEvent()
        if (event.rightPress()) {
            menu.prepare(take.value())
        }
    }
}
