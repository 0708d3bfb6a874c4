package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementState

/** A bound reference to [HappierClient.achievementInputs] with its default flag. */
internal class AchievementInputsRef(private val client: HappierClient) {
    /**
     * Only state is passed, so achievementInputs uses its defaults for every other parameter.
     */
    operator fun invoke(state: AchievementState): AchievementFacts.Inputs =
        client.achievementInputs(state)
}
