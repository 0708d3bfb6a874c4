package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef

/**
 * Passes every argument unchanged to controller.forward, in order.
 */
suspend fun forwardAction(
    controller: ChatController,
    target: String,
    fresh: ForwardRef,
    comment: String,
    options: ForwardOptions
): ForwardOutcome = controller.forward(target, fresh, comment, options)
