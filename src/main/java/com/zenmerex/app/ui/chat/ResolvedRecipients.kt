package com.zenmerex.app.ui.chat

/**
 * An account together with its sessions, keyed by string.
 */
internal data class ResolvedRecipients(val account: String, val sessions: Map<String, String>)
