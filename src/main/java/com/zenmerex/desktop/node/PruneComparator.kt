package com.zenmerex.desktop.node

import java.io.File
import kotlin.comparisons.compareValues

// Orders files newest first by modification time.
internal class PruneComparator : Comparator<File> {
    /**
     * Arguments are swapped so later timestamps sort first; missing files report zero and sort
     * last.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
