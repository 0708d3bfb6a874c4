package com.zenmerex.app.ui.games

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.achievements.AchievementQuiet
import kotlinx.coroutines.flow.update

/** Снимает ссылку из [AchievementQuiet.refs] при уходе со страницы. */
class RefDisposer(private val ref: String) : DisposableEffectResult {
    override fun dispose() {
        // update applies the removal atomically, so concurrent disposals of other refs are kept.
        AchievementQuiet.refs.update { it - ref }
    }
}
