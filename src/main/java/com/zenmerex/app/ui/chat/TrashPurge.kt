package com.zenmerex.app.ui.chat

// Pending "Delete forever" of a trash batch: the batch id and the `asked` count.
internal data class TrashPurge(val batch: String, val asked: Int)
