package com.zenmerex.app.core.model

/** The rendering choices for a forwarded batch. */
data class ForwardOptions(
    val hideSender: Boolean = false,
    val hideCaptions: Boolean = false,
)
