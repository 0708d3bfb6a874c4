/*
 * Hands a forward request to ChatController and returns its ForwardOutcome unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef

class ChatForwardAction(private val controller: ChatController) {
    /**
     * A null fresh is passed on as it is.
     */
    suspend operator fun invoke(target: String, fresh: ForwardRef?, comment: String, options: ForwardOptions): ForwardOutcome {
        return controller.forward(target, fresh, comment, options)
    }
}
