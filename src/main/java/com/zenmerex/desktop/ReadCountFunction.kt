/*
 * Wraps NotificationThreads.readCount as a plain function from an id to its count.
 */
package com.zenmerex.desktop

import com.zenmerex.app.notify.NotificationThreads

internal class ReadCountFunction(
    private val notifications: NotificationThreads,
) : (String) -> Long {
    override fun invoke(id: String): Long = notifications.readCount(id)
}
