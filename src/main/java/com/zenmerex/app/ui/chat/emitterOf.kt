/*
 * Binds the given controller's emit method as a plain String callback.
 */
package com.zenmerex.app.ui.chat

fun emitterOf(receiver: ChatController): (String) -> Unit {
    val function1: (String) -> Unit = receiver::emit
    return function1
}
