package com.zenmerex.app.ui.files

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

import kotlin.math.roundToInt

/**
 * Holds a paged list's place across its own scroll requests: until the layout changes after [ask], [under] reads back
 * the asked position instead of a measured one.
 */
internal class PageAnchor {
    private var index = -1
    private var top = 0f
    private var asked = 0
    private var before: LazyListLayoutInfo? = null

    /** [y]'s item as `(index, top)`: the last visible item starting at or above [y], else the first visible one. */
    fun under(
        list: LazyListState,
        y: Float,
    ): Pair<Int, Float> {
        val info = list.layoutInfo
        // An unchanged layout since the last ask means the requested scroll has not landed yet, so
        // the asked place is returned.
        if (info == before) return index to top
        val found = info.visibleItemsInfo.lastOrNull { it.offset <= y } ?: info.visibleItemsInfo.firstOrNull()
        if (found == null) return list.firstVisibleItemIndex to -list.firstVisibleItemScrollOffset.toFloat()
        // A landed request shows the rounded ask; the unrounded top is kept instead, e.g. asking
        // -12.4 scrolls to offset -12 but reads back -12.4.
        val o = if (found.index == index && found.offset == -asked) top else found.offset.toFloat()
        return found.index to o
    }

    /** Ask for item [i] at [newTop], recorded before the request so [under] reads it back. */
    fun ask(
        list: LazyListState,
        i: Int,
        newTop: Float,
    ) {
        index = i
        top = newTop
        asked = (-newTop).roundToInt()
        before = list.layoutInfo
        list.requestScrollToItem(i, asked)
    }
}
