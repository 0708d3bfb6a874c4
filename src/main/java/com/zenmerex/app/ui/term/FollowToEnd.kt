package com.zenmerex.app.ui.term

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Автопрокрутка к нижней строке, если включено следование за концом. */
private suspend fun followToEnd(count: Int, list: LazyListState, follow: MutableState<Boolean>) {
    // An empty list returns early because index count - 1 would be -1.
    if (!follow.value || count <= 0) return
    list.requestScrollToItem(count - 1)
}
