package com.zenmerex.app.core.people

import java.util.Comparator

// Names ending in ".cover" sort first.
internal class CoverLastComparator : Comparator<String> {
    /**
     * Non-cover names compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: String, b: String) =
        compareValues(!a.endsWith(".cover"), !b.endsWith(".cover"))
}
