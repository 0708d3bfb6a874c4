package com.zenmerex.app.ui.people

/** The words of a message's delete confirmation (or of a notice about a deleted one). */
class DeleteMessageAlert(
    val title: String,
    val message: String,
    val negative: String,
    val positive: String? = null,
)
