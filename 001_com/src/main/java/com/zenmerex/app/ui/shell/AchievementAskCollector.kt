/*
 * Turns each achievement navigation ask collected from a flow into changes to the shell's shared
 * states. Place and game asks go through jump, which receives every shell state it was handed plus
 * tabsFollow, together with a block that selects the space or opens the game. Card asks bypass
 * jump and only set the achievement card and the settings page request. The collector keeps no
 * state beyond the states given to it.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.achievements.AchievementNav
import com.zenmerex.app.ui.settings.SettingsRequest
import kotlinx.coroutines.flow.FlowCollector

/** Carries out an achievement's navigation ask: jumps to a game or to a
 *  place, or points the settings Achievements page at a card. */
internal class AchievementAskCollector(
    private val gameToOpen: MutableState<Pair<String, Long>?>,
    private val space: MutableState<Space>,
    private val screen: MutableState<Screen>,
    private val returns: SnapshotStateList<Return>,
    private val chatOpen: MutableState<Boolean>,
    private val currentKey: MutableState<String?>,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
    private val settingsStart: MutableState<String?>,
    private val tabsFollow: Boolean,
) : FlowCollector<AchievementNav.Ask> {
    override suspend fun emit(value: AchievementNav.Ask) {
        when (value) {
            is AchievementNav.Ask.To -> {
                // Maps each achievement place one to one onto the shell space of the same name;
                // None maps to null, so that ask does nothing.
                val target = when (value.place) {
                    AchievementPlace.Games -> Space.Games
                    AchievementPlace.Movies -> Space.Movies
                    AchievementPlace.Plans -> Space.Plans
                    AchievementPlace.Memory -> Space.Memory
                    AchievementPlace.People -> Space.People
                    AchievementPlace.Assistants -> Space.Assistants
                    AchievementPlace.None -> null
                }
                if (target != null) {
                    jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey,
                        settingsStart, tabsFollow) {
                        selectSpace(space, screen, target)
                    }
                }
            }
            is AchievementNav.Ask.Card -> {
                // Points the card at the ask's id and requests the Achievements settings page; a
                // card ask changes neither the space nor the screen.
                AchievementNav.card.value = value.id
                SettingsRequest.page.value = "Achievements"
            }
            is AchievementNav.Ask.Game -> {
                // Game asks always go through jump, unlike place asks, which skip it when the
                // place is None.
                jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey,
                    settingsStart, tabsFollow) {
                    showGame(gameToOpen, space, screen, value.id)
                }
            }
        }
    }
}
