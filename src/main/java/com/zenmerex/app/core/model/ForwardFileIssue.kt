package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure

/** A forwarded file that could not be carried, with the reason why. */
data class ForwardFileIssue(
    val name: String,
    val reason: ActionFailure,
)
