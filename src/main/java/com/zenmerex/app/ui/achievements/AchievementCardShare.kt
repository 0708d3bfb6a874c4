package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.achievements.AchievementView

/** Отправляет карточку и закрывает попап ТОЛЬКО при успехе; на отказе/отмене попап остаётся,
 *  а `sharing` всегда снимается. */
internal suspend fun shareAndDismiss(
    share: suspend (AchievementView) -> Unit,
    view: AchievementView,
    onDismiss: () -> Unit,
    sharing: MutableState<Boolean>,
) {
    // Any throw from share counts as failure, so the popup stays; the flag resets either way.
    val ok = runCatching { share(view) }.isSuccess
    if (ok) onDismiss()
    sharing.value = false
}
