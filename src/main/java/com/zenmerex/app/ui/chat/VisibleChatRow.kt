package com.zenmerex.app.ui.chat

// A chat row on screen: its item key and its pixel `bottom` edge.
internal data class VisibleChatRow(val key: Any, val bottom: Int)
