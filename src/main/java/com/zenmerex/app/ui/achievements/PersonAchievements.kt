/*
 * Loads the achievements another person shows in their profile and displays them in a sheet. The
 * list comes from the server's earned array and is passed through the grant book's proof check.
 * Only ids the catalog knows are turned into views, sorted newest first. Loading, failure, no
 * proof and no entries all yield null. The sheet lays the list out in a BadgeGrid, and a tapped
 * badge opens its card sheet on top.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import java.net.URLEncoder

/**
 * Достижения другого участника, что он показывает в профиле: только подтверждённые грантом
 * ([com.zenmerex.app.core.grants.GrantBook.provenAchievements]), новые сверху. null — пока не
 * загружены, скрыты им, не подтверждены или их нет.
 */
@Composable
fun rememberPersonAchievements(client: HappierClient, personId: String): List<AchievementView>? {
    // Keyed by personId, so switching to another person drops the old list back to null until the
    // new load ends.
    var got by remember(personId) { mutableStateOf<List<AchievementView>?>(null) }
    LaunchedEffect(personId) {
        // Any failure in the request or in the proof check gives null, which looks the same as
        // having no achievements.
        got = runCatching {
            val entries = client.get("/v1/zenmerex/people/" + URLEncoder.encode(personId, "UTF-8") + "/achievements")["earned"].arr
            // Each proven entry is taken apart as an (id, at) pair. An entry whose id the catalog
            // does not know is dropped by mapNotNull. An entry with no earned time sorts as 0, so
            // it goes last.
            client.grants.provenAchievements(personId, entries)
        }.getOrNull()
            ?.mapNotNull { (id, at) -> AchievementCatalog.of(id)?.let { AchievementView(it, Earned(id, at), 0) } }
            ?.sortedByDescending { it.earned?.at ?: 0L }
            ?.takeIf { it.isNotEmpty() }
    }
    return got
}

/** Все показанные достижения участника [name]; карточка значка открывается без «новинок». */
@Composable
fun PersonAchievementsSheet(list: List<AchievementView>, name: String, onDismiss: () -> Unit) {
    var open by remember { mutableStateOf<AchievementView?>(null) }
    // The current time is fixed once per list, so the grid compares against the same moment across
    // recompositions.
    val now = remember(list) { System.currentTimeMillis() }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            AppText("Достижения · $name", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            BadgeGrid(list, now, others = true) { open = it }
        }
    }
    // The card sheet is drawn outside AdaptiveSheet, over it, and closing it only clears open.
    open?.let { v -> AchievementCardSheet(null, v, others = true) { open = null } }
}
