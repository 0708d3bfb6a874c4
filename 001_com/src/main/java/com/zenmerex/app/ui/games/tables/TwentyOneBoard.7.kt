package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.games.tables.TwentyOne
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable

@Composable
private fun PlayChip(
    s: Stage, word: String, after: Int, ink: Color, onClick: () -> Unit
) {
    // Слово, а рядом с ним — какой счёт получится.
    Row(
        Modifier.shadow(s.d(10f), RoundedCornerShape(s.d(20f)))
            .clip(RoundedCornerShape(s.d(20f))).background(Color.White)
            .border(s.d(2f), Color.White.copy(alpha = 0.6f),
                RoundedCornerShape(s.d(20f)))
            .tapClickable(label = "Сыграть", onClick = onClick)
            .semantics {
                // Screen readers hear the word and the resulting score as one label.
                contentDescription = "$word → $after"
            }
            .padding(horizontal = s.d(14f), vertical = s.d(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(word, size = s.sp(18f), weight = FontWeight.ExtraBold,
            color = ink, maxLines = 1)
        AppText("  → " + after, size = s.sp(15f), weight = FontWeight.SemiBold,
            color = Color(0xFF55546A), maxLines = 1)
    }
}

/**
 * Plate rows win. A null plate, or an index past its rows, falls back to the live view.
 */
private fun rowOf(plate: TwentyOne.SetEnd?, v: TableView, i: Int) =
    plate?.rows?.getOrNull(i) ?: v.row(i)

/**
 * The p: and r: prefixes keep plate keys apart from live keys even when set number, row and
 * position match. Plate keys count finished sets; live keys use the shown set.
 */
private fun keyOf(plate: TwentyOne.SetEnd?, s21: TwentyOne.State,
    shownSet: Int, i: Int, k: Int): String =
    if (plate != null) "p:${s21.sets.size}:$i:$k" else "r:$shownSet:$i:$k"
