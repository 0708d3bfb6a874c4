/*
 * Supplies a lazy-list prefetch strategy that schedules no prefetching, since every callback has
 * an empty body.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListPrefetchScope
import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.layout.NestedPrefetchScope

/**
 * Holds no state, so this one instance can be shared across lists.
 */
object NoPrefetch : LazyListPrefetchStrategy {
    override fun LazyListPrefetchScope.onVisibleItemsUpdated(layoutInfo: LazyListLayoutInfo) {}
    override fun LazyListPrefetchScope.onScroll(delta: Float, layoutInfo: LazyListLayoutInfo) {}
    override fun NestedPrefetchScope.onNestedPrefetch(firstVisibleItemIndex: Int) {}
}
