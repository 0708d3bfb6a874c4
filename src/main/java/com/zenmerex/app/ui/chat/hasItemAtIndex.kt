package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/** True when the item at index [target] is currently in the list's visible window. */
fun hasItemAtIndex(layoutInfo: LazyListLayoutInfo, target: Int): Boolean =
    layoutInfo.visibleItemsInfo.any { it.index == target }
