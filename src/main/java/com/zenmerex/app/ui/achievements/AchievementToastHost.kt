/*
 * Shows a toast at the bottom of the screen for achievements earned since the app was opened. The
 * client's achievement state flows through a chain of steps. It keeps entries that are not seen,
 * were found after openedAt and were not toasted yet, sorted by at. It drops repeats and empty
 * lists, and marks the ids in told. It then hands each list to AchievementToastCollector together
 * with sessionLive and the shown state. Whatever list shown holds is drawn in a card. A six-second
 * timer, a vertical drag or a tap clears it, and a tap also asks AchievementNav to open the first
 * entry's card.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * The toast of achievements just earned: shown at the bottom once, not while a live talk is on
 * ([sessionLive]), gone after a while or when pulled down; a tap opens the achievement's card.
 */
@Composable
fun AchievementToastHost(client: HappierClient, sessionLive: () -> Boolean) {
    // The list on screen, where null means no toast. Only this function, AchievementToastCollector
    // and dismissOnVerticalDrag are handed this state.
    val shown = remember { mutableStateOf<List<Earned>?>(null) }
    // Each achievement is toasted once while the app runs.
    val told = remember(client) { mutableSetOf<String>() }
    LaunchedEffect(client) {
        client.achievements.state
            .map { s -> s.earned.values.filter { !it.seen && it.found > s.openedAt && it.id !in told }.sortedBy { it.at } }
            .distinctUntilChanged()
            .filter { it.isNotEmpty() }
            .map { fresh -> fresh.also { told += it.map(Earned::id) } }
            .collect(AchievementToastCollector(sessionLive, shown))
    }
    // With nothing to show, the function returns here, so the timer and the card below are skipped
    // entirely.
    val list = shown.value ?: return
    LaunchedEffect(list) {
        delay(6_000)
        // Clears only when the same list object is still shown, so an old timer never hides a list
        // that has replaced it.
        if (shown.value === list) shown.value = null
    }
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        CardSurface(
            Modifier.widthIn(max = 420.dp).pointerInput(list) { dismissOnVerticalDrag(shown) },
            onClick = {
                shown.value = null
                AchievementNav.asks.tryEmit(AchievementNav.Ask.Card(list.first().id))
            },
        ) {
            Column(Modifier.padding(14.dp)) {
                // At most three rows are drawn. For example, five entries give three rows and the
                // line "и ещё 2".
                list.take(3).forEach { e ->
                    val a = AchievementCatalog.of(e.id)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (a != null) AchievementBadge(a, BadgeLook.Got, 44.dp, fresh = true)
                        Column(Modifier.padding(start = 12.dp)) {
                            AppText("Новое достижение", style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The name comes from the catalog title first, then the earned entry's
                            // own title, then the raw id.
                            AppText(a?.title ?: e.title ?: e.id, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                if (list.size > 3) AppText("и ещё ${list.size - 3}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
