package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Пересчитывает достижения на каждое новое значение; сбой только пишется в журнал.
 */
class AchievementsCollector(
    private val scope: CoroutineScope,
    private val client: HappierClient,
) : FlowCollector<Any?> {
    /**
     * The value itself is ignored; each emission triggers a full recount, and failures never stop
     * collection.
     */
    override suspend fun emit(value: Any?) {
        try {
            client.countAchievements()
        } catch (t: Throwable) {
            AppLog.w("HappierClient", "achievements not counted", t)
        }
    }
}
