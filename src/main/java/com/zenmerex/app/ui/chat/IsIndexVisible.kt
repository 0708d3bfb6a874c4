package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/** هل العنصر ذو الفهرس [target] بين العناصر المرئية في [LazyListLayoutInfo.visibleItemsInfo]؟ */
fun LazyListLayoutInfo.isIndexVisible(target: Int): Boolean =
    visibleItemsInfo.any { it.index == target }
