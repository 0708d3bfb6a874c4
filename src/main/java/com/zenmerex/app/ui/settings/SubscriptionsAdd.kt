package com.zenmerex.app.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow

/** Признак запрошенного добавления подписки; сбрасывается при уходе со страницы подписок. */
object SubscriptionsAdd {
    /**
     * Singleton flag, so it outlives any one screen until reset.
     */
    val asked = MutableStateFlow(false)
}
