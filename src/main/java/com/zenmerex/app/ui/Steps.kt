/*
 * Compose building blocks for step screens. StepCard puts caller content under a header made of a
 * numbered badge and a title, inside a CardSurface. CodeDigits shows a code as one tile per
 * character, in groups split at spaces or hyphens. It reads the available width first, then gives
 * every tile the same width, capped at MaxDigit, so the whole code fits on one row.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

/**
 * MaxDigit caps the tile width. DigitGap separates characters within a group, and the wider
 * GroupGap separates groups so each group reads as one unit.
 */
private val MaxDigit = 52.dp
private val DigitGap = 8.dp
private val GroupGap = 18.dp

/** Карточка шага с номером. */
@Composable
fun StepCard(
    n: Int,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The top padding separates cards stacked one after another.
    CardSurface(modifier = modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 26dp rounded badge in the primary colour holds the step number in onPrimary.
                Box(
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    AppText(
                        n.toString(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the title the rest of the row, so a long title takes that space
                // instead of pushing the badge.
                AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
            }
            content()
        }
    }
}

/**
 * Коды разбираются цифра за цифрой, каждая — крупно на плиточке.
 * Группы (разделитель пробел/дефис) держатся разом и ужимаются только по мере
 * нехватки ширины, а не рассыпаются на отдельные символы.
 */
@Composable
fun CodeDigits(code: String, modifier: Modifier = Modifier) {
    // For "12-34 5" the groups are ["12","34","5"]; filter drops the empty pieces that repeated
    // separators produce.
    val groups = code.trim().split(' ', '-').filter { it.isNotEmpty() }
    // For a blank code this stays 1 so the width division below never divides by zero; with no
    // groups the row stays empty.
    val digits = groups.sumOf { it.length }.coerceAtLeast(1)
    val tile = raisedColor()
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics {
            // The tiles' own text is replaced by one description, so a screen reader reads the
            // code once, group by group.
            contentDescription = "Код ${groups.joinToString(" ")}"
        },
        contentAlignment = Alignment.Center,
    ) {
        // For "12-34 5" there are 5 digits in 3 groups: 2 inner gaps of 8dp plus 2 group gaps of
        // 18dp, 52dp in all.
        val gap = DigitGap * (digits - groups.size) +
            GroupGap * (groups.size - 1).coerceAtLeast(0)
        // Ширина плитки: не больше MaxDigit, и чтобы все цифры с промежутками уместились.
        val d = min(MaxDigit, (maxWidth - gap) / digits)
        Row(verticalAlignment = Alignment.CenterVertically) {
            groups.forEachIndexed { gi, grp ->
                if (gi > 0) Spacer(Modifier.width(GroupGap))
                grp.forEachIndexed { i, ch ->
                    if (i > 0) Spacer(Modifier.width(DigitGap))
                    // Each tile is 1.3 times as tall as it is wide, with a corner radius of d /
                    // 3.5.
                    Box(
                        modifier = Modifier.width(d).height(d * 1.3f)
                            .clip(RoundedCornerShape(d / 3.5f)).background(tile),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The font size is 62% of the tile width, with the dp value reused as sp,
                        // so the character shrinks along with its tile.
                        AppText(ch.toString(), fontSize = (d.value * 0.62f).sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        }
    }
}
