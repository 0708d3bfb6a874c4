/*
 * Adapts putReminder into a one-argument callback, binding the controller so handlers pass only
 * the MessageButton.Reminder.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.MessageButton

internal class PutReminderAction(
    private val controller: ChatController,
) : (MessageButton.Reminder) -> Unit {
    override fun invoke(reminder: MessageButton.Reminder) = putReminder(controller, reminder)
}
