package com.zenmerex.app.ui.chat

/** Passes the interrupt hint flag through unchanged. */
internal suspend fun interruptHintPass(wasUsed: Boolean): Boolean = wasUsed
