package com.zenmerex.app.ui.achievements

import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.chat.AttachmentSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** Общие каналы навигации по достижениям, живут всё время работы приложения. */
object AchievementNav {
    /** Чего просим у хоста: открыть место ([To]), карточку ([Card]) или игру ([Game]). */
    sealed interface Ask {
        data class To(val place: AchievementPlace) : Ask
        data class Card(val id: String?) : Ask
        data class Game(val id: String) : Ask
    }

    /**
     * Up to four asks are buffered so emit returns without waiting for a slow collector. With no
     * collector subscribed, asks are dropped, not kept.
     */
    val asks = MutableSharedFlow<Ask>(extraBufferCapacity = 4)

    /** Вложения, которые нужно отправить в чат. */
    val shares = MutableSharedFlow<AttachmentSource>(extraBufferCapacity = 1)

    /** Id открытой карточки достижения или null. */
    val card = MutableStateFlow<String?>(null)

}
