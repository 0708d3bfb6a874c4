package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/*
 * The reaction chips under a message: one chip per emoji, with its count, its pick action
 * and its accessibility label.
 */
@Composable
private fun FlowRowScope.ReactionChips(r: MessageReactions, accent: Color, onAccent: Color) {
    // groupBy keeps the order in which each emoji first appears, so chips don't reorder as counts
    // change. An empty list draws no chips.
    val grouped = r.list.groupBy { it.emoji }
    grouped.forEach { (emoji, rs) ->
        val mine = rs.any { it.mine }
        // groupBy never yields an empty group, so last() cannot throw.
        val newest = rs.last()
        // A freshly added reaction starts at scale 0 and grows in; settled chips stay at full size.
        val showBump = r.fresh(newest.key)
        // Keyed on the last reaction's key, so another reaction to the same emoji resets the scale
        // and replays the grow-in. Otherwise the chip keeps its current scale.
        val scale = remember(newest.key) { Animatable(if (showBump) 0f else 1f) }
        LaunchedEffect(newest.key) { if (showBump) scale.animateTo(1f) }
        val names = rs.joinToString(", ") { reactionLabel(r, it) }
        // With no pick action the chip is shown but not clickable.
        val toggle = r.pick?.pick
        Row(
            modifier = Modifier
                .graphicsLayer { reactionScale(scale, this) }
                .height(ChipHeight)
                .clip(RoundedCornerShape(50))
                .background(if (mine) accent else accent.copy(alpha = 0.16f))
                .then(if (toggle != null) {
                    // Tapping our own reaction removes it, otherwise it adds this emoji.
                    Modifier.clickable(onClickLabel = if (mine) "Убрать реакцию" else "Поставить $emoji") {
                        toggle(if (mine) null else emoji)
                    }
                } else Modifier)
                .semantics { reactionDescription(emoji, names, this) }
                .padding(horizontal = ChipPad),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(emoji, fontSize = ChipEmoji)
            // A lone reaction shows only the emoji. The count appears from two upward.
            if (rs.size > 1) {
                Spacer(Modifier.width(3.dp))
                // onAccent sits on the solid accent background of our own chip, and accent on the
                // faint tint of others.
                AppText(
                    rs.size.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (mine) onAccent else accent,
                )
            }
        }
    }
}
