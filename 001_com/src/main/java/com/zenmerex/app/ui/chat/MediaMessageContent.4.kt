package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private const val VIEWER_TAG_RANGE = "hav_rng"
private val MSG_INITIALS_COLORS = intArrayOf(0xFF5B6C7D.toInt(), 0xFF7A629E.toInt(), 0xFF4E7F6A.toInt(), 0xFF2C6CB0.toInt(), 0xFF8A6238.toInt(), 0xFF3E7E8A.toInt(), 0xFF6A5ACD.toInt(), 0xFF9A8410.toInt())
private val REACT_SHEET_EMOJIS = listOf(
    ReactEmoji("\uD83D\uDC4D", "like"), ReactEmoji("\u2764\uFE0F", "love"), ReactEmoji("\uD83D\uDE02", "haha"),
    ReactEmoji("\uD83D\uDE2E", "wow"), ReactEmoji("\uD83D\uDE22", "sad_emote"), ReactEmoji("\uD83D\uDE0D", "love_face"),
    ReactEmoji("\uD83D\uDE21", "angry"), ReactEmoji("\uD83E\uDD14", "think"), ReactEmoji("\uD83D\uDC4F", "clap"),
    ReactEmoji("\uD83D\uDE4F", "pray"), ReactEmoji("\uD83C\uDF89", "party"), ReactEmoji("\uD83D\uDD25", "fire"),
    ReactEmoji("\uD83D\uDC4C", "ok"), ReactEmoji("\uD83D\uDE4C", "raise_hands"), ReactEmoji("\uD83D\uDE0E", "cool"),
    ReactEmoji("\uD83D\uDE34", "sleep"), ReactEmoji("\uD83E\uDD23", "lol"), ReactEmoji("\uD83D\uDE2D", "cry"),
    ReactEmoji("\uD83D\uDE03", "smile_big"), ReactEmoji("\uD83E\uDD70", "hearts_face"), ReactEmoji("\uD83D\uDC4E", "thumbs_down"),
    ReactEmoji("\uD83E\uDD2F", "mind_blown"), ReactEmoji("\uD83D\uDCAA", "strong"), ReactEmoji("\uD83D\uDE4C", "hooray"),
    ReactEmoji(" ", ReactionConfig.CUSTOM_ICON_KEY),
)

@Composable
private fun PhotoGrid(p: BubblePhotos, inset: Boolean) {
    val gap = 2.dp
    val m = if (inset) Modifier
        .padding(horizontal = 6.dp, vertical = 0.dp)
        .clip(RoundedCornerShape(12.dp)) else Modifier
    // This branch is checked first, so these photos skip the ratio clamp below.
    if (p.count == 1 && p.ownHeight) {
        AttachmentOwnMenu(ownMenu(p, 0)) { PhotoGridOwnHeightPhoto(m, p) }
        return
    }
    if (p.count == 1) {
        val w = p.width
        val h = p.height
        // Missing or non-positive sizes fall back to a square, which also avoids dividing by zero.
        val ratio0 = if ((w ?: 0) > 0 && (h ?: 0) > 0)
            w!!.toFloat() / h!!.toFloat() else 1f
        // Extreme shapes are clamped so one photo never gets too tall or too wide, e.g. 4000x1000
        // gives 4.0, shown at 1.8, and 1000x3000 gives 0.33, shown at 0.62.
        val ratio = ratio0.coerceIn(0.62f, 1.8f)
        AttachmentOwnMenu(ownMenu(p, 0)) { PhotoGridSinglePhoto(m, ratio, p) }
        return
    }
    // At most 6 cells are drawn, and each cell is given the shown count.
    val shown = minOf(p.count, 6)
    Column(m.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Two photos per row rounded up, e.g. 5 shown gives 3 rows.
        for (row in 0 until (shown + 1) / 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (col in 0 until 2) {
                    val i = row * 2 + col
                    if (i >= shown) continue
                    // An odd last photo sits alone in its row and gets a wider cell.
                    val isLastLone = i == shown - 1 && shown % 2 == 1
                    // A lone cell fills the whole row width, so a 2:1 ratio keeps its height about
                    // level with the square half-width cells above it.
                    Box(Modifier.weight(1f).aspectRatio(if (isLastLone) 2f else 1f)) {
                        AttachmentOwnMenu(ownMenu(p, i)) { PhotoGridCell(p, i, shown) }
                    }
                }
            }
        }
    }
}
