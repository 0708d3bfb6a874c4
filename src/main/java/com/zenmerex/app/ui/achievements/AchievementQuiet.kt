package com.zenmerex.app.ui.achievements

import kotlinx.coroutines.flow.MutableStateFlow

/** Ссылки достижений, для которых тост не показывается. */
object AchievementQuiet {
    /**
     * Starts empty, so every achievement toasts until refs are added.
     */
    val refs = MutableStateFlow<Set<String>>(emptySet())
}
