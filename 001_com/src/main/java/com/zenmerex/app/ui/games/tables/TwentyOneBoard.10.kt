package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.ui.tapClickable

/** One card of the hand: flips in, can be tapped to lift or lower it, and shows a highlight while lifted. */
@Composable
private fun hand21Chip(
    flip: Animatable<Float, AnimationVector1D>,
    canPlay: Boolean,
    dim: Boolean,
    lifted: Boolean,
    selected: MutableState<String?>,
    c: String,
    s: Stage,
    b: Board21,
    me: Int,
    m: Modifier,
) {
    // Cards that cannot be played, or are dimmed, get no tap handler at all, so they ignore taps
    // and carry no action label.
    Box(
        modifier = m
            .graphicsLayer { hand21FlipLayer(flip, this) }
            .then(
                if (canPlay && !dim) Modifier.tapClickable(label = if (lifted) "Опустить" else "Выбрать") {
                    hand21Play(lifted, c, selected)
                } else Modifier,
            )
            .semantics { hand21Describe(c, this) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the card, so the gold glow and border sit behind it; matchParentSize sizes
        // it to the card without changing the Box's own size.
        if (lifted) {
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { hand21Lift(this) }
                    .shadow(
                        s.d(16f),
                        RoundedCornerShape(s.d(10f)),
                        ambientColor = Color(0xFFF2C14E),
                        spotColor = Color(0xFFF2C14E),
                    )
                    .border(s.d(2.5f), Color(0xFFF2C14E), RoundedCornerShape(s.d(10f))),
            )
        }
        // The back is shown during the first half of the flip.
        TableCard(
            card = if (flip.value < 0.5f) CardFace.Back(b.deckOf(me)) else CardFace.Side(c, b.deckOf(me)),
            width = s.d(66f),
            dim = dim,
            lifted = lifted,
        )
    }
}

private fun hand21PlaySelected(
    onPlay: (String, Char?) -> Unit,
    sel: String,
    sign: Char?,
    selected: MutableState<String?>,
) {
    // The selection is cleared before the play is reported, so no card stays lifted once onPlay
    // runs.
    hand21SetSelected(selected, null)
    onPlay(sel, sign)
}

private fun playChipSemantics(word: String, after: Int, receiver: SemanticsPropertyReceiver) {
    // With word "7" and after 18 this reads "Сыграть 7, будет 18".
    receiver.contentDescription = "Сыграть " + word + ", будет " + after
    receiver.role = Role.Button
}
