package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.ui.CardSurface
import kotlinx.serialization.json.JsonObject

@Composable
private fun endFaceAvatar(view: GameView, settings: JsonObject?, size: Dp, mood: AssistantAvatars.Mood, pose: String?, speaking: Boolean) {
    OpponentFace(view, settings, size, mood = mood, pose = pose, speaking = speaking)
}

@Composable
fun EndRow(view: GameView, settings: JsonObject?, modifier: Modifier, onAgain: () -> Unit, onOpen: () -> Unit) {
    EndRow(endFaceOf(view, settings), modifier, onAgain, onOpen)
}

@Composable
fun EndRow(end: EndFace, modifier: Modifier, onAgain: () -> Unit, onOpen: () -> Unit) {
    val (mood, pose) = endMood(end.outcome, end.iResigned)
    CardSurface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        onClick = onOpen
    ) {
        endRowContent(end, mood, pose, onAgain)
    }
}

@Composable
fun Crown(modifier: Modifier) {
    Canvas(modifier) {
        crownDraw(this)
    }
}

private fun endOverlayDimLayer(dim: Animatable<Float, *>, graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) { alpha = dim.value }

private fun SemanticsPropertyReceiver.endOverlayCloseSemantics(onClose: () -> Unit) {
    contentDescription = "Закрыть итог"
    // Returning true reports the close action as handled.
    onClick(label = "Закрыть итог") { onClose(); true }
}

// Fades, slides up by 24dp and slightly scales the result card as it appears; with reduced motion only the alpha follows progress.
private fun endOverlayCardLayer(card: Animatable<Float, *>, reduceMotion: Boolean, density: Density, graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) {
    with(density) {
        val p = card.value
        // Unreduced alpha reaches 1 at p = 0.45 and then holds, so p = 0.225 gives 0.5; with
        // reduced motion alpha equals p.
        alpha = if (reduceMotion) p.toFloat() else (p / 0.45f).coerceAtMost(1f).toFloat()
        // The offset runs from 24dp at p = 0 to zero at p = 1, and it applies whether or not
        // motion is reduced.
        translationY = (1f - p) * 24.dp.toPx()
        // Scale runs from 0.96 at p = 0 to 1 at p = 1.
        val sc = if (reduceMotion) 1f else (0.96f + 0.04f * p)
        scaleX = sc
        scaleY = sc
    }
}
