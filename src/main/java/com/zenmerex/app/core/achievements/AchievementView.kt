package com.zenmerex.app.core.achievements

/**
 * Достижение, как его нужно показать: каталожная карточка плюс полученное/прогресс.
 */
data class AchievementView(
    val a: Achievement,
    val earned: Earned?,
    /** Текущий прогресс для «2 из 4». */
    val progress: Int,
) {
    val got = earned != null
    /**
     * A secret achievement is hidden only until it is earned.
     */
    val hidden = a.secret && !got
    /**
     * Fresh means earned but not yet marked as seen.
     */
    val fresh = earned != null && !earned.seen
}
