package com.zenmerex.app.notify

/** Per-category notification policy. */
data class CategoryNotify(val enabled: Boolean, val sound: Boolean, val vibrate: Boolean, val preview: Boolean)
