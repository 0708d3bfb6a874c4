package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.TableView

/** Draws one seat at the table: the face, the fan of card backs, a speech or emoji bubble and the seat state. */
@Composable
private fun BoxScope.Seat21(b: Board21, s: Stage, i: Int, spot: Spot21) {
    val v = b.v
    val seat = v.seat(i); val name = v.nameOf(i); val count = v.handCount(i)
    val isTurn = v.turn == i
    val (mood, pose) = seatMood(v, i)
    // Only the seat whose turn it is gets a turn fraction. Without a timer, that fraction is full
    // (1f).
    SeatFace(this, s, b.style, b.dark, spot.face, spot.faceSize, name, b.packOf(i), seat.human, count,
        turnFrac = if (isTurn) (b.timer ?: 1f) else null, mood = mood, pose = pose,
        keep = seat.person, isMe = v.me == i)
    spot.fan?.let { BackFan(this, s, it.x, it.y, spot.fanW, count, b.deckOf(i)) }
    // Plain lines without a kind are shown only when replies are enabled.
    val line = seatLine(v, i, b.now)?.takeIf { it.kind != null || b.replies }
    if (line != null) {
        // With faceSize 80, the emoji is drawn at face.x + 62, face.y - 34.
        if (line.kind == "emoji") EmojiPop(s, line, Offset(spot.face.x + spot.faceSize / 2 + 22f, spot.face.y - spot.faceSize / 2 + 6f))
        else SeatBubble(this, s, line.text, spot.bubble, spot.bubbleRight, b.dark && b.style != TableStyle.Casino)
    }
    // The seat state shares the bubble spot, so it is drawn only when no text bubble is there.
    if (line == null || line.kind == "emoji") localSeatState.current(i)?.let { SeatStateAt(this, s, it, spot.bubble, spot.bubbleRight) }
}

/** Avatar mood and optional pose for a seat: happy for a winner or a total of 20, caring once the round is over, sad when bust or above 20, irony once stood. */
private fun seatMood(v: TableView, i: Int): Pair<AssistantAvatars.Mood, String?> {
    // Checked ahead of the over case, so winners stay happy while the others turn caring.
    if (v.over && v.result?.winners?.contains(i) == true) return AssistantAvatars.Mood.Happy to null
    return when {
        v.over -> AssistantAvatars.Mood.Caring to null
        // Checked before the 20 and stood cases, so a bust seat that stood still looks sad. A
        // total of 21 also lands here.
        v.bust(i) || v.total(i) > 20 -> AssistantAvatars.Mood.Neutral to "sad"
        v.total(i) == 20 -> AssistantAvatars.Mood.Happy to null
        v.stood(i) -> AssistantAvatars.Mood.Irony to null
        else -> AssistantAvatars.Mood.Neutral to null
    }
}
