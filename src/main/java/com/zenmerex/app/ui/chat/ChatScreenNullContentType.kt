package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Content type for the pending items: none. */
private val nullContentType: (PendingItem) -> Any? = { null }
