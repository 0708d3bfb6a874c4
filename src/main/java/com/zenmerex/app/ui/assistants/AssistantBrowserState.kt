package com.zenmerex.app.ui.assistants

/**
 * Live state of the assistant's browser toggle.
 */
class AssistantBrowserState(
    val on: Boolean,

    /** The call is in flight. */
    val pending: Boolean,

    /** Where the assistant the toggle controls lives. */
    val where: String,

    /** Why it could not be changed, or null. */
    val failed: String?,
    val set: (Boolean) -> Unit,
)
