package com.zenmerex.desktop

import com.zenmerex.app.notify.NotifyCategory

/**
 * Состояние, по которому решается показ уведомления.
 */
class ShowNow(
    val account: String?,
    val locked: Boolean,
    val readCount: (String) -> Long,
    val onScreen: (String) -> Boolean,
    val preview: (NotifyCategory) -> Boolean,
)
