/*
 * Formats an epoch-millisecond timestamp as a Russian day and month.
 */
package com.zenmerex.app.core.text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** «12 июня», с годом, если дата в другом году. */
fun ruDay(at: Long, now: Long): String {
    val ru = Locale.forLanguageTag("ru")
    // Both years are formatted in the default time zone, and a different year adds "yyyy".
    val pattern =
        if (SimpleDateFormat("yyyy", ru).format(Date(at)) == SimpleDateFormat("yyyy", ru).format(Date(now))) "d MMMM"
        else "d MMMM yyyy"
    return SimpleDateFormat(pattern, ru).format(Date(at))
}
