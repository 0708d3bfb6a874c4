/*
 * Filters each earned list against the AchievementQuiet refs and publishes what remains to shown,
 * holding it back while talking() is true.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.achievements.Earned
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AchievementToastCollector(
    private val talking: () -> Boolean,
    private val shown: MutableState<List<Earned>?>,
) : FlowCollector<List<Earned>> {
    override suspend fun emit(value: List<Earned>) {
        val loud = value.filter { it.ref == null || it.ref !in AchievementQuiet.refs.value }
        if (loud.isEmpty()) return
        // Rechecks every second; emit stays suspended meanwhile, so later lists wait behind this
        // one.
        while (talking()) delay(1_000)
        shown.value = loud
    }
}
