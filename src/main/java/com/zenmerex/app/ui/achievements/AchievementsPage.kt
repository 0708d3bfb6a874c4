/*
 * Builds the achievements screen in Compose. rememberAchievementViews turns the client's flows
 * into a list of AchievementView, and AchievementsPage draws from that list: a head card (or a
 * hint when nothing is earned yet), one card per group with a BadgeGrid, the profile-visibility
 * switch, and a sheet for the chosen achievement. The page-local `open` id is the shared state
 * behind the sheet. A badge tap sets it, and so does a request read from AchievementNav.card,
 * which is cleared as soon as it is taken. The visibility switch saves through updateVisibility in
 * a coroutine and reports failures into an error line under the switch.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.achievements.Achievement
import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementGroup
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementSection
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.AchievementViews
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.tapClickable
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.SportsEsports
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.PillButton

/** Значок-медаль самого раздела достижений, см. [AchievementsMedal]. */
private val MEDAL = Achievement(
    "medal",
    AchievementSection.Games,
    "Достижения",
    "",
    AchievementRarity.Rare,
    "trophy",
    "",
)

/**
 * Список достижений с их состоянием. Пересчитывается, когда меняются состояние
 * ачивок, игры, фильмы, планы или число чатов с ассистентами и групп.
 */
@Composable
fun rememberAchievementViews(client: HappierClient): List<AchievementView> {
    // Each collected flow subscribes this composition, so a new value from any of them recomposes
    // the caller.
    val state by client.achievements.state.collectAsState()
    val games by client.games.items.collectAsState()
    val movies by client.movies.items.collectAsState()
    val plans by client.plans.items.collectAsState()
    val sessions by client.sessions.collectAsState()
    // Только ключ для пересчёта: сколько чатов с ассистентами и сколько групп.
    val chats = remember(sessions) {
        // The pair changes only when one of the two counts changes. If a session is updated but
        // both counts stay the same, the pair is equal to the old one, and the views below are not
        // rebuilt.
        sessions.values.count { Assistants.isAssistant(it) } to sessions.values.count { People.isGroup(it) }
    }
    // The keys only decide when to rebuild; the values themselves are read again from
    // client.achievementInputs(state, true). A change in games, movies or plans is caught only
    // because those flows are keys here.
    return remember(state, games, movies, plans, chats) {
        AchievementViews.of(state, AchievementFacts.of(client.achievementInputs(state, true)))
    }
}

@Composable
fun AchievementsPage(client: HappierClient) {
    val views = rememberAchievementViews(client)
    val state by client.achievements.state.collectAsState()
    val visible by client.achievementsVisible.collectAsState()
    val scope = rememberCoroutineScope()

    // Заявку на карточку из [AchievementNav.card] открываем сразу и гасим.
    val asked by AchievementNav.card.collectAsState()
    // Holds the id of the achievement whose sheet is shown; null means no sheet. It survives
    // recomposition but is not saved across configuration changes.
    var open by remember { mutableStateOf<String?>(null) }
    // Keyed on the request value. Writing null back re-runs the effect with null, which does
    // nothing. Because the request is cleared, asking for the same card again later still counts
    // as a change.
    LaunchedEffect(asked) {
        asked?.let {
            open = it
            AchievementNav.card.value = null
        }
    }

    // Открыл страницу — гасим «новинку»; сбой тут не важен.
    LaunchedEffect(state.fresh) { if (state.fresh) runCatching { client.achievements.opened() } }

    // «Сейчас» берём раз на список, не на каждый кадр.
    val now = remember(views) { System.currentTimeMillis() }
    // The number earned decides between the head card and the empty hint.
    val got = views.count { it.got }

    // EmptyAchievements is shown only at zero, so AchievementsHead always gets at least one earned
    // view.
    if (got == 0) EmptyAchievements() else AchievementsHead(views, now)

    // Разделы — каждый своей карточкой со счётом «n из m».
    for ((group, list) in AchievementViews.grouped(views)) {
        Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
            // The trailing count is per group: 3 earned out of 10 in the group reads "3 из 10".
            GroupHeading(group.title, trailing = "${list.count { it.got }} из ${list.size}")
            CardSurface(Modifier.fillMaxWidth()) {
                // A tap only stores the id; the sheet at the bottom of the page finds the view by
                // that id and opens.
                BadgeGrid(list, now) { v -> open = v.a.id }
            }
        }
    }

    // Единственная настройка ачивок. `null` — значение ещё не пришло; тогда
    // показываем включённым.
    var visibilityError by remember { mutableStateOf<String?>(null) }
    // The switch has no local state of its own. Its position follows the achievementsVisible flow,
    // so it moves only once the client publishes the new value.
    Group {
        SwitchRow(
            "Видно в профиле",
            "Другие видят полученные",
            checked = visible != false,
            icon = Icons.Outlined.Visibility,
            hue = Hue.Blue,
            onCheckedChange = { on ->
                visibilityError = null
                scope.launch { updateVisibility(client, on, { visibilityError = it }) }
            },
        )
    }
    // Ошибка переключения — под тумблером.
    visibilityError?.let { AppText(it, modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = quietStyle()) }
    // Static hint shown under the switch whatever the state.
    Hint("Секретные не видны никому, пока не получены. Новые достижения добавляются сами — с обновлениями.")

    // Карточка выбранного достижения.
    open?.let { id -> views.firstOrNull { it.a.id == id }?.let { v -> AchievementCardSheet(client, v) { open = null } } }
}

/**
 * Шапка плашкой: счёт «n из m», строка о последнем полученном, рядом три
 * последних значка, под ними прогресс-бар.
 */
@Composable
private fun AchievementsHead(views: List<AchievementView>, now: Long) {
    // Recounts the earned views itself instead of taking the number from the page.
    val got = views.count { it.got }
    CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Merging descendants makes a screen reader announce the big number, "из m" and
                // the last-earned line as one item.
                Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        AppText(
                            got.toString(), style = MaterialTheme.typography.headlineMedium.copy(fontSize = 34.sp, lineHeight = 38.sp),
                            fontWeight = FontWeight.Bold,
                        )
                        AppText(
                            " из ${views.size}", modifier = Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // The row is left out entirely when lastLine returns null.
                    AchievementViews.lastLine(views, now)?.let { last ->
                        AppText(last, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
                    }
                }
                // Shows the views that AchievementViews.latest picks for the count of three, as
                // bare achievements at 52dp.
                BadgeFan(AchievementViews.latest(views, 3).map { it.a }, 52.dp)
            }
            Spacer(Modifier.height(14.dp))
            // The coerceAtLeast(1) guard keeps the divisor non-zero for an empty list. Example: 5
            // earned of 20 gives a bar at 0.25.
            LimitBar(got.toFloat() / views.size.coerceAtLeast(1))
        }
    }
}

/** На нуле пирамидка ничего не рассказала бы — тогда уж намёк, как начать. */
@Composable
private fun EmptyAchievements() {
    // Text-only card shown in place of the head while nothing has been earned.
    CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            AppText(
                "Пока ничего. Первый придёт сам — с первой задачей, первой перепиской и днём с агентом.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle(),
            )
            AppText("Что будет у сайта, узнаёшь там, а не по чужому счёту.", style = quietStyle())
        }
    }
}

/**
 * Решётка значков: число столбцов — от ширины и масштаба шрифта. [others] —
 * чужие достижения: «новинки» тогда не подсвечиваются.
 */
@Composable
internal fun BadgeGrid(list: List<AchievementView>, now: Long, others: Boolean = false, badge: Dp = 72.dp, four: Boolean = false, onOpen: (AchievementView) -> Unit) {
    // Font scale enters the column choice, so large system text gives fewer, wider cells.
    val scaling = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp)) {
        // Клетке нужно не меньше места, чем значку с подписью; при крупном шрифте — больше.
        val cols = when {
            // At 560dp or wider the grid always has five columns, whatever the font scale.
            maxWidth >= 560.dp -> 5
            // Four columns are possible only when `four` is set. Example: at 340dp and scale 1,
            // each column gets 85dp, which is at least 80, so four fit. At scale 1.3 the need is
            // 104dp, so the check falls through. Scales below 1 count as 1.
            four && maxWidth / 4 >= 80.dp * scaling.coerceAtLeast(1f) -> 4
            // Example: at 340dp each of three columns gets about 113dp. At scale 1.3 the need is
            // 119.6dp, so the grid drops to two columns; at scale 1 the need is 92dp and three
            // columns stay.
            maxWidth / 3 < 92.dp * scaling.coerceAtLeast(1f) -> 2
            else -> 3
        }
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // chunked leaves a shorter last row. For example, 7 badges in 3 columns give rows of
            // 3, 3 and 1.
            for (row in list.chunked(cols)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (v in row) BadgeCell(v, now, others, badge, Modifier.weight(1f)) { onOpen(v) }
                    // Empty weighted spacers fill the short last row, so its cells keep the same
                    // width as the full rows above.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun BadgeCell(v: AchievementView, now: Long, others: Boolean, badge: Dp, modifier: Modifier, onClick: () -> Unit) {
    // A hidden achievement shows "???". The same text goes into the content description, so a
    // screen reader does not read a secret title either.
    val title = if (v.hidden) "???" else v.a.title
    val caption = AchievementViews.caption(v, now)
    Column(
        modifier.tapClickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .semantics(mergeDescendants = true) {
                // Title and caption are read together as one node, because descendants are merged.
                contentDescription = "$title, $caption"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AchievementBadge(
            v.a, lookOf(v), badge,
            fresh = v.fresh && !others,
        )
        Spacer(Modifier.height(8.dp))
        AppText(
            title,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 17.sp),
            fontWeight = if (v.got) FontWeight.SemiBold else FontWeight.Normal,
            color = if (v.got) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        AppText(
            caption,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.5.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // Прогресс счётных — прямо в клетке, без тапа.
        if (!v.got && !v.hidden && v.a.countable && v.progress > 0) {
            // The bar appears only when all of these hold: not yet earned, not hidden, countable,
            // and some progress made.
            Spacer(Modifier.height(4.dp))
            // Example: progress 3 with goal 10 fills the bar to 0.3.
            LimitBar(
                v.progress.toFloat() / v.a.goal,
                modifier = Modifier.widthIn(max = 64.dp).fillMaxWidth(),
            )
        }
    }
}

/**
 * Earned is checked first, so an earned secret achievement shows as Got and never as Secret.
 */
fun lookOf(v: AchievementView): BadgeLook =
    if (v.got) BadgeLook.Got else if (v.hidden) BadgeLook.Secret else BadgeLook.NotYet

@Composable
fun AchievementsMedal(size: Dp = 34.dp) {
    // Draws the section's own MEDAL constant, always in the earned look.
    AchievementBadge(MEDAL, BadgeLook.Got, size, Modifier, false, false, false)
}

/**
 * Same grouping the page uses, exposed under a plain function name for callers outside this file.
 */
fun groupsOf(views: List<AchievementView>): List<Pair<AchievementGroup, List<AchievementView>>> =
    AchievementViews.grouped(views)

/** Пустое состояние страницы; тапом ведём в «Игры». */
@Composable
private fun AchievementsEmptyContent() {
    // A centred empty state built around the catalog entry "first-game". The `!!` throws if
    // AchievementCatalog.of returns null for that id.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Силуэт медали в виде «ещё не получена».
        AchievementBadge(AchievementCatalog.of("first-game")!!, BadgeLook.NotYet, 56.dp)
        Spacer(Modifier.height(12.dp))
        AppText("Пока ни одного", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        AppText(
            "Первое проще всего получить в «Играх» — сыграть партию с ассистентом",
            style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // tryEmit does not suspend, so it can be called straight from the click lambda. It asks
        // for navigation to the games place through AchievementNav.asks.
        PillButton("Открыть «Игры»", { AchievementNav.asks.tryEmit(AchievementNav.Ask.To(AchievementPlace.Games)) },
            kind = ButtonKind.Secondary, leadingIcon = Icons.Outlined.SportsEsports)
    }
}

/** Saves whether the achievements show in the profile; a failure is told through [onError]. */
private suspend fun updateVisibility(client: HappierClient, on: Boolean, onError: (String) -> Unit) {
    // A thrown error is turned into text by ErrorText.of and passed to onError. On success nothing
    // is reported, and the error line stays empty because the page cleared it before launching.
    runCatching { client.setAchievementsVisible(on) }.onFailure { onError(ErrorText.of(it)) }
}
