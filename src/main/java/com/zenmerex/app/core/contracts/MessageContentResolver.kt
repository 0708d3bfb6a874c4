/*
 * A single suspending method that loads a message's content as an outcome.
 */
package com.zenmerex.app.core.contracts

fun interface MessageContentResolver {
    suspend fun resolve(message: MessageRef): ActionOutcome<MessageContent>
}
