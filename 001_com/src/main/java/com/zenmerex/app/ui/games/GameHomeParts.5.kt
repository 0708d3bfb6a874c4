package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.games.tables.textOf

/**
 * Reads a composition local, so it can only be called during composition.
 */
@Composable
internal fun accentOf(): Color = LocalGameHomePalette.current.accent

private val GaugeTrack = Color.White.copy(alpha = 0.12f)

// region ── Result chip ────────────────────────────────────────────────────────────────

internal enum class ChipTone { Win, Loss, Draw, Neutral }

/**
 * Matching is exact and case-sensitive, so any other word, including "Loss", gets the Neutral
 * tone.
 */
internal fun toneOf(word: String): ChipTone = when (word) {
    "Win"  -> ChipTone.Win
    "Lost" -> ChipTone.Loss
    "Draw" -> ChipTone.Draw
    else   -> ChipTone.Neutral
}

@Composable
internal fun GameChip(text: String, tone: ChipTone, modifier: Modifier = Modifier) {
    val c = LocalGameHomePalette.current
    // Win, Loss and Neutral share one recipe (full colour for text, 8% alpha fill, 22% alpha
    // border); Draw instead has no fill and uses the palette's plain border and tertiary text.
    val (accent, bg, borderColor) = when (tone) {
        ChipTone.Win     -> Triple(c.result.win,  c.result.win.copy(alpha = 0.08f),  c.result.win.copy(alpha = 0.22f))
        ChipTone.Loss    -> Triple(c.result.loss, c.result.loss.copy(alpha = 0.08f), c.result.loss.copy(alpha = 0.22f))
        ChipTone.Draw    -> Triple(c.textTertiary, Color.Transparent, c.border)
        ChipTone.Neutral -> Triple(c.accent,      c.accent.copy(alpha = 0.08f),      c.accent.copy(alpha = 0.22f))
    }
    // The clip and the border use the same 7dp shape so the fill and outline share the rounded
    // corners; padding comes last so it spaces the label inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(7.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            allowBelowFloorReason = "tiny status chip label; deliberately compact to fit the card",
        )
    }
}

// endregion

// region ── Past games ─────────────────────────────────────────────────────────────────

@Composable
internal fun PastGameRow(g: Going, onClick: () -> Unit) {
    // Title, subtitle and result chip all come from pastWords.
    val w = pastWords(g)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Tapping a past row opens the game; the row is at least 62dp tall.
            .heightIn(min = 62.dp)
            .tapClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // Read the whole row as one element.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PastThumb(g)
        // The weight lets the text column take only the width left after the thumbnail and chip,
        // so long titles ellipsize instead of pushing the chip out of the row.
        Column(Modifier.weight(1f)) {
            AppText(
                w.title,
                fontSize = 16.5.sp, letterSpacing = (-0.15).sp,
                lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            AppText(
                w.sub,
                modifier = Modifier.padding(top = 2.dp),
                color = textOf(0.50f), fontSize = 13.5.sp, lineHeight = 18.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // With no result the chip is left out and the text column takes its width.
        if (w.result != null) {
            GameChip(text = w.result, tone = toneOf(w.result))
        }
    }
}

// endregion

// region ── Cover thumbnails ───────────────────────────────────────────────────────────

private val PastThumbWidth = 54.dp
private val PastThumbHeight = 74.dp
