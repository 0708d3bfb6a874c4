/*
 * Builds the games section of a person's card from shared client state. It narrows all known
 * tables to the shared ones, and from that list derives a per-kind win tally and the person's
 * latest look. The look is resolved asynchronously into a wears line. Achievements come from
 * rememberPersonAchievements, and one flag, set by the header action or the achievements row,
 * opens the full achievements sheet. Each row appears only when it has content, with a fallback
 * row when none do.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Scoreboard
import androidx.compose.material.icons.outlined.Style
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.grants.shown
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.achievements.AchievementBadge
import com.zenmerex.app.ui.achievements.BadgeLook
import com.zenmerex.app.ui.achievements.PersonAchievementsSheet
import com.zenmerex.app.ui.achievements.rememberPersonAchievements
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.KitLook
import com.zenmerex.app.ui.LocalKitLook
import com.zenmerex.app.ui.NavRow

/**
 * Общий блок «Игры» для карточки участника: сыгранное вместе, надетый стиль и достижения.
 */
@Composable
fun PersonGamesBlock(client: HappierClient, personId: String, name: String) {
    val tables by client.allTables.collectAsState()
    val me = client.me.collectAsState().value?.id
    // Сыгранная вместе: столы, где рядом были мы и он.
    val together = remember(tables, me, personId) {
        // Ghost tables are skipped, and the person's seat must be settled (not pending), while our
        // own seat only has to be human.
        tables.values.filter { t ->
            !t.ghost &&
                t.seats.any { it.person == personId && it.human && !it.pending } &&
                t.seats.any { it.person == me && it.human }
        }
    }
    // Счёт побед по видам игр среди завершённых столов.
    val score = remember(together) {
        together.filter { it.over && !it.cancelled }
            .groupBy { it.kind }
            .mapNotNull { (kind, list) ->
                var mine = 0; var theirs = 0
                // Winners are seat indices, so each player is located by seat index; a table where
                // both or neither of us won counts for nobody.
                for (t in list) {
                    val a = t.result?.winners.orEmpty()
                    val i = t.seats.indexOfFirst { it.person == me && it.human }
                    val p = t.seats.indexOfFirst { it.person == personId && it.human }
                    when {
                        i in a && p !in a -> mine++
                        p in a && i !in a -> theirs++
                    }
                }
                // Kinds with no decisive table are dropped, so three wins against one for a kind
                // become its title followed by 3:1.
                if (mine + theirs == 0) null else "${kind.title} $mine:$theirs"
            }
            .joinToString(" · ")
    }
    // Надетые им стили — из его последнего look.
    val look = remember(together) {
        // Only the most recently updated shared table supplies the look.
        together.maxByOrNull { it.updatedAt }
            ?.seats?.firstOrNull { it.person == personId && it.human }?.look
    }
    // Keyed on look, so the text falls back to null whenever the look changes until the effect
    // below fills it again.
    var wears by remember(look) { mutableStateOf<String?>(null) }
    LaunchedEffect(look) {
        wears = look?.let {
            // A failing lookup becomes null and hides the row. The deck is always listed, while
            // draughts and chess appear only when the look sets them.
            runCatching { client.grants.shown(it, personId) }
                .getOrNull()?.let { s ->
                    listOf(
                        "колода «${s.deck.short}»",
                        if (look?.draughts != null) "шашки «${s.draughts.short}»" else null,
                        if (look?.chess != null) "фигуры «${s.chess.short}»" else null,
                    ).filterNotNull().joinToString(" · ")
                }
        }
    }
    val got = rememberPersonAchievements(client, personId)
    // Saveable and keyed on personId, so an open sheet survives recreation but closes when a
    // different person is shown.
    var all by rememberSaveable(personId) { mutableStateOf(false) }
    // Карточка раскрашена под «Игры».
    CompositionLocalProvider(LocalKitLook provides KitLook.games) {
    Group("Игры",
        trailing = if (got != null) "Все" else null,
        onTrailingTap = { all = true },
    ) {
        if (got != null) {
            // До 5 добытых достижений в ряд — сколько влезет по ширине.
            Layout(
                content = {
                    got.take(5).forEach { v ->
                        AchievementBadge(v.a, BadgeLook.Got, 58.dp)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
            ) { measurables, incoming ->
                val gap = 10.dp.roundToPx()
                // Empty constraints let each badge measure at its own size, ignoring the row
                // width.
                val placeables = measurables.map { it.measure(Constraints()) }
                var x = 0
                // Fitting stops at the first badge that overflows, and the trailing gap is not
                // counted. With 300 px available, 150 px badges and a 25 px gap, the first fits (x
                // becomes 175) and the second needs 325, so only one is shown.
                val shown = placeables.takeWhile { p ->
                    val fits = x + p.width <= incoming.maxWidth
                    if (fits) x += p.width + gap
                    fits
                }
                // Height is taken over all measured badges, including those left unplaced.
                val height = placeables.maxOfOrNull { it.height } ?: 0
                layout(incoming.maxWidth, height) {
                    var at = 0
                    shown.forEach { p -> p.place(at, 0); at += p.width + gap }
                }
            }
            NavRow("Достижения", icon = Icons.Outlined.EmojiEvents, trailing = "${got.size} из ${AchievementCatalog.all.size}",
                iconTint = Hue.Amber) { all = true }
        }
        wears?.let { ItemRow("Носит", it, Icons.Outlined.Style, iconTint = Hue.Pink) }
        if (score.isNotEmpty()) {
            ItemRow("Счёт с вами", score, Icons.Outlined.Scoreboard, iconTint = Hue.Green)
        }
        // Because wears starts as null, this fallback also shows while the style lookup is still
        // running, if there are no achievements or score.
        if (got == null && wears == null && score.isEmpty()) {
            ItemRow("Ещё не играли вместе", "«Сыграть» — в шапке профиля")
        }
    }
    }
    // The sheet is emitted outside the themed group, so it does not get the games look.
    if (all && got != null) {
        PersonAchievementsSheet(got, name, onDismiss = { all = false })
    }
    Spacer(Modifier.height(12.dp))
}
