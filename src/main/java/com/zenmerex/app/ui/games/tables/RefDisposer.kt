package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.achievements.AchievementQuiet
import kotlinx.coroutines.flow.update

/** При уходе с экрана убирает ref из AchievementQuiet.refs. */
class RefDisposer(private val ref: String) : DisposableEffectResult {
    override fun dispose() {
        // update retries on contention, so a concurrent change to refs isn't lost.
        AchievementQuiet.refs.update { it - ref }
    }
}
