/*
 * Orders earned achievements by ascending at value, earliest first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.Earned

internal class PublishAchievementsAtComparator : Comparator<Earned> {
    override fun compare(a: Earned, b: Earned): Int = compareValues(a.at, b.at)
}
