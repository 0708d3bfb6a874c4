package com.zenmerex.app.ui.chat

/** One capturable window in the picker. */
data class ScreenWindow(val id: Long, val title: String)
