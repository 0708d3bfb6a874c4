package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// === «Сайд-борд» ===

// Сайд-борд: до 10 карт, каждая из фиксированного списка не больше двух раз.
private const val SIDE_MAX = 10
private const val SIDE_PER_KIND = 2

private val SIDE_KINDS =
    listOf(
        "Leyline Majesty",
        "Weak Spot",
        "Nissa's Pilgrimage",
        "Prismatic Piercer",
        "Authority of the Consuls",
        "Unstable Amulet",
        "Floodpits Drowner",
        "Kutzil, Malamet Exemplar",
        "Aven Novarch",
        "Evolving Wilds",
    )

/** Выбор сайда: сетка карт по 6 в ряд, тап по карте добавляет её к сайду (не больше двух копий). */
@Composable
private fun sideSetBody(
    set: MutableState<List<String>>,
    art: DeckArt,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
        val gap = 8.dp
        // Six cards per row with five 8dp gaps and 24dp of slack, capped at 52dp. For example, a
        // 360dp width gives (360 − 24 − 40) / 6 ≈ 49.3dp per card.
        val w = minOf(52.dp, (maxWidth - 24.dp - gap * 5) / 6) // 6 в ряд
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With ten kinds this gives rows of 6 and 4, and the shorter row is centred by the row
            // arrangement.
            SIDE_KINDS.chunked(6).forEach { line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copies are counted by exact name match, so the names in the list must stay
                    // distinct.
                    line.forEach { card ->
                        val n = set.value.count { it == card }
                        val full = n >= SIDE_PER_KIND
                        // Both limits apply. Ten kinds at two copies each could reach 20 cards, so
                        // the total cap of 10 is what usually stops further taps.
                        val enabled = !full && set.value.size < SIDE_MAX
                        val kindLabel = "Добавить"
                        // Keyed only on the card: the lambda reads set.value when tapped, so it
                        // always appends to the current list, not a stale one.
                        val click = remember(card) { { set.value = set.value + card } }
                        val tapPadded =
                            tapClickable(
                                modifier = Modifier,
                                enabled = enabled,
                                label = kindLabel,
                                action = click,
                            )
                        // Keyed on the count as well, so the description, such as "Weak Spot x2",
                        // updates after each tap.
                        val kindSemantics =
                            remember(card, n) { { receiver: SemanticsPropertyReceiver -> receiver.contentDescription = "$card x$n" } }
                        Box(modifier = tapPadded.semantics(properties = kindSemantics), contentAlignment = Alignment.TopStart) {
                            TableCard(
                                face = CardFace.Side(card, art),
                                widthDp = w,
                                srActive = full,
                            )
                            if (n > 0) { // счётчик копий ×N
                                // The badge turns to the muted colour once the per-kind limit is
                                // reached, matching the disabled tap.
                                val badge = if (full) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFFF2C14E)
                                Box(
                                    contentAlignment = Alignment.TopStart,
                                    modifier =
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .offset(x = 10.dp, y = (-8).dp)
                                            .heightIn(min = 22.dp)
                                            .clip(RoundedCornerShape(11.dp))
                                            .background(badge)
                                            .padding(horizontal = 6.dp, vertical = 3.dp),
                                ) {
                                    AppText(
                                        text =
                                            "×" +
                                                n,
                                        color =
                                            if (full) {
                                                MaterialTheme.colorScheme.surface
                                            } else {
                                                Color(
                                                    0xFF2A2110,
                                                )
                                            },
                                        fontWeight = FontWeight.ExtraBold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Сохранить выбранный сайд в фоне. */
private fun CoroutineScope.sideSetSubmit(
    set: MutableState<List<String>>,
    client: HappierClient?,
    onBack: () -> Unit,
    failed: MutableState<Boolean>,
) {
    // The list is captured before launching, so the save uses the selection at submit time even if
    // the state changes later.
    val chosen = set.value
    launch { sideSetSaveChosen(client, chosen, onBack, failed) }
}
