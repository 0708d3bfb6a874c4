package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.South
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.games.tables.TwentyOne
import com.zenmerex.app.ui.AppText
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
private fun BoxScope.Hand21(
    b: Board21,
    s: Stage,
    lay: Layout21,
    hand: List<String>,
    keys: List<String>,
    fresh: Set<String>,
    still: Boolean,
    onPlay: (String, Char?) -> Unit,
) {
    val v = b.v
    val me = v.me ?: return
    var selected by remember(v.table.id) { mutableStateOf<String?>(null) }
    // Playing needs my turn, no card played yet this turn, fewer than 9 cards in my row and no
    // plate on screen.
    val canPlay = v.myTurn && !v.playedThisTurn && v.row(me).size < 9 && b.plate == null
    // Drop the selection once the card is gone or playing is no longer allowed.
    LaunchedEffect(canPlay, hand.size) {
        if (!canPlay || selected !in hand) selected = null
    }
    val saving = v.saving().toSet()
    val over = v.myOver
    val n = hand.size
    // Hand cards fan out around the middle; the selected one is lifted.
    hand.forEachIndexed { i, c ->
        val k = i - (n - 1) / 2f
        val x = 206f + k * 78f
        // Outer cards sit a little lower (k = 1.5 adds 4.5) to form an arc.
        val y = lay.handY + k * k * 2f
        val lifted = c == selected
        // While over, cards that are not in saving are dimmed.
        val dim = over && c !in saving
        val key = keys[i]
        val dealt = key in fresh
        // Keyed by the card key, so a card keeps its flip state when its position changes; cards
        // not freshly dealt start face up.
        val flip = remember(key) { Animatable(if (dealt && !still) 0f else 1f) }
        // Freshly dealt cards turn face up one after another.
        LaunchedEffect(key) {
            if (flip.value < 1f) {
                // Staggered by position: the first card flips at 180 ms, the third at 420 ms.
                delay(120L * i + 180)
                flip.animateTo(1f, tween(260))
            }
        }
        Flying(
            s, key, dealt,
            Offset(59f, 284f),
            Offset(x - 33f, y - 46.2f - (if (lifted) 22f else 0f)),
            66f, k * 3f, still, 300, 120 * i,
        ) { modifier ->
            HandCard21(
                s, b, me, c, flip.value, dim, lifted,
                modifier.clickable(enabled = canPlay) { selected = if (lifted) null else c },
            )
        }
    }
    val sel = selected
    if (sel != null && canPlay) {
        val i = hand.indexOf(sel)
        val x = 206f + (i - (n - 1) / 2f) * 78f
        val total = v.total(me)
        // A "±" card may be played either way; any other card has a single chip.
        val signs: List<Char?> = if (sel[0] == '\u00b1') listOf('+', '-') else listOf(null)
        val w = if (signs.size == 2) 236f else 116f
        // Keep the chip row on the board: for a two-chip row (w = 236) the left edge stays within
        // 8..168.
        val left = (x - w / 2).coerceIn(8f, 404f - w)
        Row(
            Modifier.at(s, left, lay.chipsY).width(s.d(w)),
            horizontalArrangement = Arrangement.spacedBy(s.d(8f), Alignment.CenterHorizontally),
        ) {
            signs.forEach { sign ->
                val value = TwentyOne.sideValue(sel, sign) ?: 0
                val up = value >= 0
                val word = (if (up) "+" else "\u2212") + abs(value)
                PlayChip(
                    s, word, total + value,
                    if (up) SideInk.plus.second else SideInk.minus.second,
                ) {
                    onPlay(sel, sign)
                    selected = null
                }
            }
        }
    }
    // The hint only shows while nothing is selected, so it never overlaps the play chips.
    if (over && saving.isNotEmpty() && sel == null) {
        Row(
            Modifier.at(s, 116f, lay.chipsY - 4f)
                .shadow(s.d(6f), RoundedCornerShape(s.d(15f)))
                .clip(RoundedCornerShape(s.d(15f)))
                .background(Color.White)
                .padding(horizontal = s.d(12f), vertical = s.d(5f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.South, null, Modifier.size(s.d(17f)), tint = Color(0xFFB81B33))
            AppText(
                "сыграйте минус",
                Modifier.padding(start = s.d(6f)),
                color = Color(0xFFB81B33),
                fontSize = s.sp(13.5f),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
