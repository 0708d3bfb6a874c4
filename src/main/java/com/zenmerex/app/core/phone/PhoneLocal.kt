package com.zenmerex.app.core.phone

// Status of one local phone action, with the undo marker that goes with it.
data class PhoneLocal(
    val status: PhoneActions.Status,
    val undo: PhoneUndo?,
    val detail: String? = null,
    val until: Long? = null,
    val confirmed: Boolean = true,
    val label: String? = null,
)
