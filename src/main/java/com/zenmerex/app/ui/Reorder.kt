package com.zenmerex.app.ui

/**
 * 拖拽排序的纯计算逻辑。
 * 约定 sizes[i] 为第 i 项行高,gap 为行间距(px)。
 */
object Reorder {
    const val MS = 180

    /** 被拖项 [from] 越过了哪一项:按位移 [delta] 的过半判定,返回目标下标。 */
    fun target(sizes: List<Float>, gap: Float, from: Int, delta: Float): Int {
        // An out-of-range from index never moves.
        if (from !in sizes.indices) return from
        var t = from
        if (delta > 0) {
            var d = delta
            // A neighbour is passed once the remaining offset exceeds half its height. The offset
            // then loses that height plus gap; e.g. sizes 100, gap 10, delta 170 passes two items.
            while (t + 1 < sizes.size && d > sizes[t + 1] / 2f) {
                d -= sizes[t + 1] + gap
                t++
            }
        } else {
            var d = -delta
            while (t - 1 >= 0 && d > sizes[t - 1] / 2f) {
                d -= sizes[t - 1] + gap
                t--
            }
        }
        return t
    }

    /** 第 [i] 项的位移:[from] 拖走后,被 [from] 越过位置 [to] 的项各让位一格。 */
    fun shift(sizes: List<Float>, gap: Float, from: Int, to: Int, i: Int): Float = when {
        from !in sizes.indices || i == from -> 0f
        from < to && i in (from + 1)..to -> -(sizes[from] + gap)
        from > to && i in to..<from -> sizes[from] + gap
        else -> 0f
    }

    /** 被拖项从 [from] 落到 [to] 的位移:按所越过各项的尺寸加间距累计。 */
    fun slot(sizes: List<Float>, gap: Float, from: Int, to: Int): Float = when {
        to > from -> {
            // Summed in Double to limit float rounding over many items.
            var s = 0.0; for (k in from + 1..to) s += sizes[k] + gap; s.toFloat()
        }
        to < from -> {
            var s = 0.0; for (k in to..<from) s += sizes[k] + gap; -s.toFloat()
        }
        else -> 0f
    }

    /** 项 [i] 位于插入位置 [at] 及之后时让出 [size] + [gap] 的间隙,否则为 0。 */
    fun opening(at: Int?, size: Float, gap: Float, i: Int): Float =
        if (at != null && i >= at) size + gap else 0f

    /** 把列表中 [from] 项移到 [to];下标无效或相同时原样返回。 */
    fun <T> moved(list: List<T>, from: Int, to: Int): List<T> {
        if (from !in list.indices || to !in list.indices || from == to) return list
        val m = list.toMutableList()
        // After removal, index to is already the dragged item's final position.
        m.add(to, m.removeAt(from))
        return m
    }
}
