package com.zenmerex.app.ui.chat

/**
 * One row of the scheduled-messages tray. The action callbacks are null when that action isn't
 * offered for the row.
 */
class ScheduledRow(
    val localId: String,
    val text: String,
    val status: String,
    val isError: Boolean,
    val spinning: Boolean = false,
    val onSendNow: (() -> Unit)? = null,
    val onEdit: (() -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
    val openAtStart: Boolean = false,
)
