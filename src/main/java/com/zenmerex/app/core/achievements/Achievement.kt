package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.text.ruPlural

/** A medal the user can earn. [unit] holds the plural forms for counting
 *  progress towards [goal]. */
data class Achievement(
    val id: String,
    val section: AchievementSection,
    val title: String,
    val how: String,
    val rarity: AchievementRarity,
    val icon: String,
    val fact: String,
    val goal: Int = 1,
    val unit: Triple<String, String, String>? = null,
    val place: AchievementPlace = AchievementPlace.None,
) {
    val secret: Boolean get() = rarity == AchievementRarity.Secret
    /**
     * Progress is counted only with a unit and a goal above 1; a one-step medal has nothing to
     * count.
     */
    val countable: Boolean get() = unit != null && goal > 1
    /**
     * Null unless countable, otherwise the goal itself, e.g. 10.
     */
    val tier: Int? get() = goal.takeIf { countable }

    /** Progress as "n из goal", followed by the unit when there is one. */
    fun progressText(n: Int): String =
        "${n.coerceAtMost(goal)} из $goal" +
            (unit?.let { " " + ruPlural(goal, it.first, it.second, it.third) } ?: "")
}
