/*
 * Adapts HappierClient to a suspend function type, so code expecting a (List<Earned>) -> Unit can
 * publish achievements.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.Earned

/**
 * Hands earned achievements to [HappierClient.publishAchievements].
 */
internal class AchievementsPublisher(private val client: HappierClient) : suspend (List<Earned>) -> Unit {
    override suspend fun invoke(earned: List<Earned>) {
        client.publishAchievements(earned)
    }
}
