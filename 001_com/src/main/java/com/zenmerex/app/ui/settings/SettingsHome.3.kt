package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.CardSurface
import java.util.Locale
import kotlin.math.max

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
        if (menu) LimitsTileBody(true, on, none, cards, rings) else Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { LimitsTileBody(false, on, none, cards, rings) }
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
fun limitRings(
    cards: List<LimitCards.Card>,
    sessions: Collection<SessionInfo>,
    state: ConnectedAccounts.State,
    now: Long = System.currentTimeMillis(),
): List<LimitRing> {
    // When this card's plan was last used, for the ring order.
    fun usedAt(c: LimitCards.Card): Long =
        sessions.filter { LimitCards.owns(c, it, state) }.maxOfOrNull { it.updatedAt } ?: 0L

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

/**
 * The row of limit rings: as many as fit the width are shown, the rest fold
 * into one overflow ring.
 */
@Composable
private fun LimitRingsRow(rings: List<LimitRing>, modifier: Modifier = Modifier, frames: Boolean = false) {
    BoxWithConstraints(
        modifier.fillMaxWidth().padding(top = 14.dp),
    ) {
        // Each ring needs 64dp, scaled up by font scale but never down. For example, 360dp at
        // scale 1.3 gives 360 / 83.2 = 4 slots, and at scale 2.0 gives 360 / 128 = 2.
        val slots = ringSlots(maxWidth, LocalDensity.current.fontScale)
        // Past the slot count, the last slot becomes the overflow ring. For example, 6 rings in 4
        // slots show 3 rings plus "+3"; 4 rings in 4 slots show all 4 with no overflow.
        val (shown, folded) = ringsInRow(rings.size, slots)
        // With no chat menu surface, plates are drawn as sitting on a card.
        val frameless = com.zenmerex.app.ui.chat.LocalChatMenuSurface.current == null
        androidx.compose.foundation.layout.Arrangement.SpaceEvenly.let { arrangement ->
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = arrangement,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                rings.take(shown).forEach { ring ->
                    if (frames) com.zenmerex.app.ui.chat.RingPlate(
                        onCard = frameless,
                        ring = {
                            SubscriptionRing(
                                card = ring.card,
                                shortLabel = ring.label,
                                topUp = false,
                                resetText = ring.resetText,
                                modifier = Modifier.padding(2.dp),
                            )
                        },
                    ) else SubscriptionRing(
                        card = ring.card,
                        shortLabel = ring.label,
                        topUp = false,
                        resetText = ring.resetText,
                        modifier = Modifier.padding(2.dp),
                    )
                }
                if (folded > 0) {
                    // One ring standing for the folded rest.
                    com.zenmerex.app.ui.chat.IdleRingGauge(
                        ratio = 0f,
                        spinning = false,
                        shortLabel = "+$folded",
                        modifier = Modifier.padding(2.dp),
                    )
                }
            }
        }
    }
}
