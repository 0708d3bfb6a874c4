/*
 * Wraps putReminder as a function of a reminder button, with the controller fixed when this object
 * is built.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.MessageButton

/** Runs a card's reminder button. */
private class PutReminderFunction(private val controller: ChatController) :
    (MessageButton.Reminder) -> Unit {
    override fun invoke(reminder: MessageButton.Reminder) =
        putReminder(controller, reminder)
}
