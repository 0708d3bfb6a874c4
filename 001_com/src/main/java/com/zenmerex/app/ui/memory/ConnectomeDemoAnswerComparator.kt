/*
 * Orders ConnectomeDemo.R values by day, descending, so the latest come first.
 */
package com.zenmerex.app.ui.memory

internal class ConnectomeDemoAnswerComparator : Comparator<ConnectomeDemo.R> {
    override fun compare(
        a: ConnectomeDemo.R,
        b: ConnectomeDemo.R,
    ) = compareValues(
        b.day,
        a.day,
    )
}
