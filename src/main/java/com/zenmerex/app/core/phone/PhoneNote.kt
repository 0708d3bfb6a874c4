package com.zenmerex.app.core.phone

// Whether a phone action is in progress, with an optional reason.
data class PhoneNote(
    val doing: Boolean = false,
    val why: String? = null,
)
