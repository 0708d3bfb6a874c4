package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PremiumBadge
import com.zenmerex.app.ui.people.LocalMyFace
import com.zenmerex.app.ui.people.rememberMyFace
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.quietStyle
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.SessionInfo
import java.util.Locale
import kotlin.math.max
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.LimitRing
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.compactStyle
import com.zenmerex.app.ui.quotaColor
import com.zenmerex.app.ui.sessions.AgentTile
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import com.zenmerex.app.ui.limitTrack
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.BentoRow
import com.zenmerex.app.ui.HappierCard
import com.zenmerex.app.ui.HeroButton
import com.zenmerex.app.ui.HeroFigure
import com.zenmerex.app.ui.infoContainer
import com.zenmerex.app.ui.onInfoContainer
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.ui.semantics.Role
import com.zenmerex.app.ui.withTap
import com.zenmerex.app.ui.people.MyAvatar
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Speed
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.SettingsMenuRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.sidePlaque
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.heightIn
import com.zenmerex.app.ui.assistants.AssistantAvatar
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Computer
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.BentoTile
import androidx.compose.runtime.State
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.theme.LocalExtraColors
import kotlinx.serialization.json.JsonObject

@Composable
fun ProfileCard(
    client: HappierClient,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    /** Компактный вид карточки. */
    compact: Boolean = false,
    /** Дополнительные строки под профилем. */
    rows: @Composable ColumnScope.() -> Unit = {},
) {
    // null — пока профиль не приехал.
    val me by client.me.collectAsState()
    // The fallback label shows while the profile is still null, so the card renders before the
    // profile arrives.
    val name = me?.name ?: "Вы"
    CardSurface(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpen),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeAvatar(client, 44.dp)
                // weight(1f) takes the remaining width, which keeps the trailing icon at the right
                // edge.
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        MyBadge(client, Modifier.padding(start = 6.dp))
                    }
                }
                // В компактном виде — кнопка настроек вместо стрелки.
                if (compact) {
                    // The whole row already calls onOpen, so this button opens the same thing.
                    IconButton(onClick = onOpen) {
                        Icon(Icons.Filled.Settings, contentDescription = "Настройки")
                    }
                } else {
                    // The arrow is decorative because the row's click carries the action, so it
                    // gets no description.
                    Icon(Icons.Filled.ChevronRight, contentDescription = null)
                }
            }
            // Extra rows go below the clickable row and stay outside its click area.
            rows()
        }
    }
}

/** Аватар в строке аккаунта. */
@Composable
fun MeAvatar(client: HappierClient, size: Dp) {
    // MyFaceAvatar gets the face through LocalMyFace, provided here only for this avatar.
    CompositionLocalProvider(LocalMyFace provides rememberMyFace(client)) {
        avatarContent(size)
    }
}

/** Значок подписки у «Вы». */
@Composable
fun MyBadge(
    client: HappierClient,
    modifier: Modifier = Modifier,
) {
    val premium by client.premium.collectAsState()
    // Бейдж берём только при активной подписке.
    val badge = premium
        ?.takeIf(Premium.State::premium)
        ?.badge
    // The badge is null both before the premium state arrives and when the subscription is
    // inactive.
    PremiumBadge(badge, modifier)
}

/** Large icon + title + optional online dot + status line. */
@Composable
fun ObjectHeader(icon: ImageVector, hue: Hue, title: String, online: Boolean?, status: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, hue, size = 48.dp)
        Spacer(Modifier.width(14.dp))
        // Weight takes the width left after the 48dp tile and 14dp gap, so long text wraps here
        // rather than pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Overrides only size and line height of the shared large title style.
            AppText(title, style = largeTitleStyle().copy(fontSize = 26.sp, lineHeight = 32.sp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null online hides both the dot and its gap, so the status starts flush under
                // the title; false still draws the dot.
                if (online != null) {
                    OnlineDot(online)
                    Spacer(Modifier.width(6.dp))
                }
                AppText(status, style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
internal fun LimitsTile(client: HappierClient, menu: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    val accountsState by client.accounts.state.collectAsState()
    val sessions by client.sessions.collectAsState()
    val cards = rememberSubscriptionCards(client)
    val allSessions = sessions
    val connected = accountsState
    // `now` is read only when this recomputes, so the `old` flag refreshes only when cards,
    // sessions or accounts change.
    val rings = remember(cards, allSessions, connected) { limitRings(cards, allSessions.values, connected) }
    // Stays false until accounts load, so the empty state never shows while loading.
    val none = connected.loaded && cards.isEmpty()
    CardSurface(
        Modifier.fillMaxWidth().padding(top = 10.dp).then(if (menu) Modifier.padding(horizontal = 12.dp) else Modifier),
        onClick = onClick,
    ) {
        if (menu) LimitsTileContent(true, on, none, onClick, cards, rings) else Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { LimitsTileContent(false, on, none, onClick, cards, rings) }
    }
}

/** Explains why no limit rings are shown for these cards. */
internal fun noRingsText(cards: List<LimitCards.Card>): String = when {
    // This check comes first, so an offline computer-login card wins over the all-key text.
    cards.any { it.kind == LimitCards.Kind.ComputerLogin && it.usage == null } ->
        "Появятся, когда компьютер с ZenmeRex будет в сети"
    cards.all { it.kind == LimitCards.Kind.Key } ->
        "Оплата по ключу · лимиты не видны"
    else -> "Лимитов пока не видно"
}

/**
 * One ring per card that has usage meters: its tightest window, or a reset ring
 * when no window reports a percentage and every window has reset. Most recently
 * used plans come first.
 */
internal fun limitRings(
    cards: List<LimitCards.Card>,
    sessions: Collection<SessionInfo>,
    state: ConnectedAccounts.State,
    now: Long = System.currentTimeMillis(),
): List<LimitRing> {
    // When this card's plan was last used, for the ring order.
    fun usedAt(c: LimitCards.Card): Long = limitRingsUsedAt(sessions, state, c)

    // The sort is stable, so plans never used (usedAt 0) go last and keep their card order.
    return cards.mapNotNull { c ->
        val u = c.usage?.takeIf { it.meters.isNotEmpty() } ?: return@mapNotNull null
        val windows = LimitCards.windows(u, now)
        // The highest used percentage wins. On a tie, the first such window is kept.
        val tight = windows.filter { it.usedPct != null }.maxByOrNull { it.usedPct!! }
        // A card whose windows report no percentage gets a ring only if every window has reset.
        // Then it shows "сброшен" at 0%. An empty window list also passes this check.
        if (tight == null && !windows.all { it.reset }) return@mapNotNull null
        LimitRing(
            c,
            LimitCards.name(c),
            tight?.title?.let(::shortWindow) ?: "сброшен",
            tight?.usedPct ?: 0.0,
            LimitCards.old(u, now),
            usedAt(c),
        )
    }.sortedByDescending { it.usedAt }
}

/** Shortens a window title for a ring label and lower-cases its first letter. */
fun shortWindow(title: String): String =
    title.replace("5 часов", "5 ч").replaceFirstChar { it.lowercase(Locale.ROOT) }

/** How many rings fit in a row of [width], between 2 and 4. */
fun ringSlots(width: Dp, fontScale: Float): Int =
    (width.value / (64f * max(1f, fontScale))).toInt().coerceIn(2, 4)

/** Rings shown and rings folded: past [slots], one slot is kept for the folded rest. */
fun ringsInRow(count: Int, slots: Int): Pair<Int, Int> =
    if (count > slots) (slots - 1) to (count - slots + 1) else count to 0

// Кольцо-метрика оболочки: поверх расхода рисуем малый значок агента того AgentCard, который
// отдал лимиты. Подпись (AppText) просвечивает в дырке кольца, значок — бляшкой справа
// снизу на подложке цвета карточки.
@Composable
private fun RingCell(r: LimitRing, modifier: Modifier) {
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    // Данные неактуальны — приглушаем всё разом (кольцо, значок, подписи) одним alpha.
    val fade = if (r.old) 0.5f else 1f
    Column(modifier = modifier.alpha(fade), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            // The ring takes a fraction while pct is on a 0–100 scale, so it is divided by 100
            // here. The colour is picked from the raw pct.
            LimitRing(fraction = (r.pct / 100).toFloat(), color = quotaColor(r.pct)) {
                AppText(text = "${r.pct}%", fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = compactStyle())
                AppText(
                    text = "осталось",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    color = quiet,
                    style = quietStyle(),
                )
            }
            // The badge is declared after the ring in the same Box, so it draws on top of it. The
            // offset pushes it past the bottom-right corner. The card-coloured backing and the 2
            // dp padding leave a gap of card colour between the badge and the ring.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardColor())
                    .padding(2.dp),
            ) { AgentTile(kind = AgentKind.of(r.card.agentId), size = 20.dp) }
        }
        // Names are cut to one line so that long names do not change the height of neighbouring
        // cells.
        AppText(
            text = r.name,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
        )
        // Окно лимита под именем. При устаревших данных перед ним значок часов.
        Row(modifier = Modifier.padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The clock appears only for stale data and sits alongside the column-wide fade. Stale
            // limits are therefore marked by shape as well as by dimming.
            if (r.old) Icon(Icons.Outlined.Schedule, contentDescription = "Давно не обновлялось",
                modifier = Modifier.padding(end = 3.dp).size(12.dp), tint = quiet)
            AppText(
                r.window,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = quiet,
                style = quietStyle(),
            )
        }
    }
}

/**
 * Overflow tile: a 64 dp circle with "+n" above a fixed caption. n is printed as given, so 0 shows
 * "+0" and -3 shows "+-3".
 */
@Composable
private fun MoreRings(n: Int, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(64.dp).clip(CircleShape).background(limitTrack()), contentAlignment = Alignment.Center) {
            // copy() replaces only the font size; weight is set separately and the rest of
            // titleMedium is kept.
            AppText("+$n", style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        AppText("ещё", Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RingFrame(modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        val c = limitTrack()
        // Three shapes share one track color: a 64dp circle over 48×10 and 32×8 pills.
        Box(Modifier.size(64.dp).clip(CircleShape).background(c))
        Box(Modifier.padding(top = 8.dp).size(48.dp, 10.dp).clip(CircleShape).background(c))
        Box(Modifier.padding(top = 6.dp).size(32.dp, 8.dp).clip(CircleShape).background(c))
    }
}

/** A tile's bold headline number, kept on one line. */
@Composable
private fun Figure(n: Int) {
    // maxLines = 1 keeps a large count from wrapping and pushing the label out of line.
    AppText(
        n.toString(),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.headlineMedium.copy(fontSize = 28.sp, lineHeight = 32.sp),
    )
}

/** Online status dot, colored by [onlineColor]. */
@Composable
fun OnlineDot(online: Boolean, size: Dp = 8.dp) {
    // Clip comes before background so the fill is drawn as a circle.
    Box(Modifier.size(size).clip(CircleShape).background(onlineColor(online)))
}

// Content of the profile card: a tappable row with the avatar, the account name, an account label,
// and an arrow when not compact, followed by the extra rows supplied by the caller.
@Composable
private fun ProfileCardContent(
    client: HappierClient,
    name: String,
    compact: Boolean,
    onOpen: () -> Unit,
    rows: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.padding(vertical = 6.dp)) {
        // Avatar next to the text column; the badge sits under the text.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = withTap(onOpen), role = Role.Button)
                .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MeAvatar(client, if (compact) 44.dp else 56.dp)
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column only the width left after the avatar and arrow, so
            // long names ellipsize instead of pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                AppText(
                    name,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = if (compact) 16.sp else 19.sp),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    "Аккаунт и устройства",
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // Badge and arrow are left out in compact mode, which keeps the row short
                // alongside the smaller avatar and padding.
                if (!compact) MyBadge(client, Modifier.padding(top = 4.dp))
            }
            if (!compact) {
                // No content description: the arrow is decorative and the row already carries the
                // button role. The auto-mirrored icon flips in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }
        // The caller's rows sit outside the clickable Row, so tapping them never triggers onOpen.
        rows()
    }
}

// Content slot of MeAvatar: the current user's avatar at the requested size.

@Composable
private fun avatarContent(size: Dp) {
    // The requested size passes through unchanged, with no padding or scaling added.
    MyAvatar(size)
}

/**
 * Draws the limits tile either inside the settings menu (embedded) or standalone. Exactly one
 * branch of the when below renders, and none takes precedence over cards and rings.
 */
@Composable
private fun LimitsTileContent(
    embedded: Boolean,
    open: Boolean,
    none: Boolean,
    onClick: () -> Unit,
    cards: List<LimitCards.Card>,
    rings: List<LimitRing>,
) {
    // Bottom stays 16dp in both modes. Only the sides and top shrink when embedded.
    Column(
        modifier = Modifier.padding(
            start = if (embedded) 0.dp else 16.dp,
            top = if (embedded) 6.dp else 14.dp,
            end = if (embedded) 0.dp else 16.dp,
            bottom = 16.dp,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // В меню — строка меню, иначе — строка с заголовком.
        if (embedded) {
            SettingsMenuRow(
                title = "Подписки и лимиты",
                icon = Icons.Outlined.Speed,
                hue = Hue.Amber,
                isOpen = open,
                value = if (none) "Нет" else null,
                onClick = onClick,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Outlined.Speed, Hue.Amber)
                Spacer(Modifier.width(14.dp))
                AppText(
                    "Подписки и лимиты",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (none) {
                    AppText(
                        "нет",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }

        // Embedded mode has no side padding on the column, so content gets its own 10dp inset.
        // Standalone already has 16dp from the column.
        val wrap = if (embedded) Modifier.padding(horizontal = 10.dp) else Modifier

        // Order matters: with none true, cards and rings are ignored. Empty cards shows framed
        // empty rings even when rings is non-empty.
        when {
            // Нет подписок — один тап: отмечаем запрос на добавление и
            //  сразу открываем список.
            none -> ActionRow(
                "Добавить подписку или ключ",
                Icons.Outlined.Add,
                onClick = remember(onClick) {
                    {
                        // The flag is set before onClick runs, so it is already true when the list
                        // opens. The wrapping remember rebuilds this lambda only when onClick
                        // changes.
                        SubscriptionsAdd.asked.value = true
                        onClick()
                    }
                },
            )
            // Карточек нет — пустые кольца с рамками.
            cards.isEmpty() -> LimitRingsRow(
                emptyList(), wrap, frames = true,
            )
            // Подписки есть, но колец нет. Пишем, почему пусто.
            rings.isEmpty() -> AppText(
                noRingsText(cards),
                style = quietStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = wrap.padding(top = 10.dp),
            )
            // Есть кольца — рисуем их.
            else -> LimitRingsRow(rings, wrap)
        }
    }
}

// The limit-rings row: the slot count shrinks with a larger system font or a
// narrower screen, every cell is an EQUAL slice of the available width, and
// rings that don't fit fold into a "+N" cell. With `frames`, an empty frame is
// laid out for every slot ahead of the rings.
@Composable
private fun LimitRingsRow(rings: List<LimitRing>, modifier: Modifier = Modifier, frames: Boolean = false) {
    // With no rings nothing is laid out at all, not even the empty frames.
    if (rings.isEmpty()) return
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val slots = ringSlots(maxWidth, LocalDensity.current.fontScale)
        // Every cell gets the same width, e.g. 360.dp over 4 slots gives 90.dp cells.
        val cell = maxWidth / slots
        val (fit, more) = ringsInRow(rings.size, slots)
        val shown = rings.take(fit)
        // Justify decision from ACTUAL content: SpaceEvenly applies only when the
        // cells the Row below renders leave free slots and no frames are drawn.
        // Full or overflowing rows start-align.
        val shownCells = shown.size + (if (more > 0) 1 else 0)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (!frames && shownCells < slots) Arrangement.SpaceEvenly else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Frames fill every slot before any ring is placed, so the rings follow them in the
            // same Row.
            if (frames) repeat(slots) { RingFrame(Modifier.width(cell)) }
            shown.forEach { RingCell(it, Modifier.width(cell)) }
            // The "+N" cell takes a slot of its own, which is why shownCells counts it.
            if (more > 0) MoreRings(more, Modifier.width(cell))
        }
    }
}

// Lays out the assistant avatars in a row, each offset along the row,
// with the figure beside them.
@Composable
private fun AiTilesContent(assistants: List<Assistants.Assistant>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Left: a row of the first few assistants as avatars, overlapping.
        Box(Modifier.weight(1f).heightIn(min = 32.dp)) {
            // At most four are drawn; an empty list leaves the box empty. Each steps 20 dp right
            // but is 34 dp wide, so neighbours overlap by 14 dp.
            assistants.take(4).forEachIndexed { i, a ->
                Box(
                    Modifier
                        .offset(x = (i * 20).dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(cardColor()),
                    contentAlignment = Alignment.Center,
                ) {
                    // Centred in the 34 dp circle, this leaves a 2 dp card-colour rim.
                    AssistantAvatar(a.name, a.avatar, 30.dp)
                }
            }
        }
        // Gets the full count, including assistants beyond the four drawn.
        Figure(assistants.size)
    }
}

// Assistants and computers tiles, placed side by side in a bento row.
@Composable
private fun RowScope.aiTilesRow(
    assistants: List<AssistantItem>,
    machines: List<MachineInfo>,
    machinesLoading: Boolean,
    onOpenAssistants: () -> Unit,
    onOpenMachines: () -> Unit,
) {
    // Both tiles carry equal weight, so they split the row width evenly.
    BentoTile(
        title = "Ассистенты",
        modifier = Modifier.weight(1f),
        icon = Icons.Outlined.AutoAwesome,
        hue = Hue.Pink,
        onClick = onOpenAssistants,
        footer = { assistantsContent(assistants) },
    )
    BentoTile(
        title = "Компьютеры",
        modifier = Modifier.weight(1f),
        icon = Icons.Outlined.Computer,
        hue = Hue.Blue,
        onClick = onOpenMachines,
        footer = { computersContent(machines, machinesLoading) },
    )
}

// «● 2 в сети» / «идёт загрузка» | machine figures
@Composable
private fun computersContent(machines: List<MachineInfo>, loading: Boolean) {
    val online = machines.count { it.active }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the status text take the leftover width, which keeps the figure pinned to
        // the end.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The dot lights when at least one machine is active, even while loading is still
            // true.
            OnlineDot(online > 0)
            Spacer(Modifier.width(6.dp))
            AppText(
                when {
                    // Loading is checked before emptiness, so an empty list that is still loading
                    // shows "идёт загрузка" rather than "нет".
                    loading -> "идёт загрузка"
                    machines.isEmpty() -> "нет"
                    else -> "$online в сети"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = quietStyle(),
            )
        }
        // Shows the total count, offline machines included. With 3 machines of which 2 are active,
        // the text reads "2 в сети" beside 3.
        Figure(machines.size)
    }
}

/** The online pulse — success when up, the quiet outline when asleep. */
@Composable
fun onlineColor(on: Boolean) =
    if (on) LocalExtraColors.current.success else MaterialTheme.colorScheme.outlineVariant

// Readers for the state delegates of the profile card, the premium badge, the limits tile and the AI tiles.

private fun profileCardProfile(delegate: State<People.Profile>): People.Profile = delegate.value

private fun myBadgePremium(delegate: State<Premium.State>): Premium.State = delegate.value

private fun limitsTileState(delegate: State<ConnectedAccounts.State>): ConnectedAccounts.State = delegate.value

private fun limitsTileSessions(delegate: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = delegate.value

// The latest time any of a card's accounts' sessions ran; 0 when none matches.
private fun limitRingsUsedAt(sessions: Collection<SessionInfo>, state: ConnectedAccounts.State, c: LimitCards.Card): Long = sessions.filter { s ->
    s.agent?.id == c.agentId &&
        (c.account?.let { a ->
            val accountOfSession = ConnectedAccounts.accountOfSession(state, s.metadata)
            // A card with an account counts a session only when the session's metadata resolves to
            // that same account key. The elvis branch runs only for cards with no account. There,
            // only computer-login cards count, and only sessions that carry no account choice and
            // ran on one of the card's machines.
            accountOfSession?.key == a.key
        } ?: (c.kind == LimitCards.Kind.ComputerLogin &&
            ConnectedAccounts.choiceOfSession(s.metadata) == null &&
            s.machineId in c.machines))
}.maxOfOrNull { maxOf(it.updatedAt, it.thinkingAt ?: 0L) } ?: 0L

private fun aiTilesSessions(delegate: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = delegate.value

private fun aiTilesSettings(delegate: State<JsonObject>): JsonObject = delegate.value

private fun aiTilesMachines(delegate: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = delegate.value

// The assistants tile lists the assistants themselves.
private typealias AssistantItem = Assistants.Assistant

@Composable
private fun assistantsContent(assistants: List<AssistantItem>) = AiTilesContent(assistants)

/**
 * The limit cards of every agent: the computers' own sign-ins grouped by subscription, then the
 * connected accounts with their last usage reading.
 */
@Composable
internal fun rememberSubscriptionCards(client: HappierClient): List<LimitCards.Card> {
    val machines by client.machines.collectAsState()
    val usage by client.usage.collectAsState()
    val accounts by client.accounts.state.collectAsState()
    val accountUsage by client.accounts.usage.collectAsState()
    return remember(machines, usage, accounts, accountUsage) {
        val added = accountUsage.values.mapNotNull { it.accountSubjectId }.toSet()
        SUBSCRIPTION_AGENTS.flatMap { agent ->
            LimitCards.build(
                agent,
                machines.values,
                { id -> LimitCards.ownReading(usage.values.filter { it.providerId == agent && it.machineId == id }, added) },
                accounts.forAgent(agent),
                accountUsage,
            )
        }
    }
}

/** The agents whose subscriptions have limits to show, in the order of their cards. */
private val SUBSCRIPTION_AGENTS = listOf("claude", "codex")

/**
 * The settings home: the profile card, the limits tile, the assistants and computers tiles, then a
 * row for every listed [Page] by [PageGroup] with the platform's [extras]. [open] is the key of
 * what is open beside the list ([Page.name] or `extra:<index>`); [menu] draws the list as the side
 * menu of the wide layout.
 */
@Composable
internal fun SettingsHome(
    client: HappierClient,
    extras: List<SettingsExtraPage>,
    open: String?,
    menu: Boolean,
    onOpen: (String) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val assistants = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    val live = machines.values.filter { !it.revoked }
    ProfileCard(client, onOpen = { onOpen(Page.Account.name) }, compact = menu)
    LimitsTile(client, menu = menu, on = open == Page.Subscriptions.name) { onOpen(Page.Subscriptions.name) }
    BentoRow {
        aiTilesRow(assistants, live, false, { onOpen(Page.Assistants.name) }, { onOpen(Page.Computers.name) })
    }
    // Pages the cards and tiles above already open are not repeated.
    val shownAbove = setOf(Page.Account, Page.Subscriptions, Page.Assistants, Page.Computers)
    PageGroup.entries.forEach { group ->
        val pages = Page.entries.filter { it.listed && it.group == group && it !in shownAbove }
        val groupExtras = extras.withIndex().filter { (_, e) ->
            !e.hidden && when {
                e.experimental -> group == PageGroup.Experimental
                e.inAppGroup -> group == PageGroup.Daily
                else -> group == PageGroup.Help
            }
        }
        if (pages.isEmpty() && groupExtras.isEmpty()) return@forEach
        Group(title = group.title) {
            pages.forEachIndexed { i, p ->
                if (i > 0) RowDivider()
                NavRow(
                    title = p.title,
                    subtitle = p.subtitle.ifEmpty { null },
                    icon = p.icon,
                    hue = p.hue,
                    modifier = Modifier.sidePlaque(p.name == open, 0.dp, 12.dp, 0.dp).takeIf { menu } ?: Modifier,
                ) { onOpen(p.name) }
            }
            groupExtras.forEachIndexed { i, (index, e) ->
                if (i > 0 || pages.isNotEmpty()) RowDivider()
                NavRow(title = e.title, subtitle = e.subtitle, icon = e.icon, hue = e.hue) { onOpen("extra:$index") }
            }
        }
    }
}
