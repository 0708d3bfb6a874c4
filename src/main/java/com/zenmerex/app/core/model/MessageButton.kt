/*
 * Defines the closed set of message action buttons: a reminder with time, text and local id, or
 * speak.
 */
package com.zenmerex.app.core.model

/** Кнопка действия у сообщения. */
sealed interface MessageButton {
    data class Reminder(
        val at: Long,
        val text: String,
        val localId: String,
        val scheduled: Boolean,
        val label: String?,
    ) : MessageButton

    data object Speak : MessageButton
}
