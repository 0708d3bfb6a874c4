package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import kotlin.ranges.coerceIn

private fun faceGraphicsLayer(faceIn: Float, layer: GraphicsLayerScope) {
    // Scale runs from 0.6 at faceIn 0 to 1.0 at faceIn 1, so 0.5 gives 0.8; unlike alpha it is
    // unclamped, so faceIn above 1 enlarges the face.
    val k = 0.6f + 0.4f * faceIn
    layer.scaleX = k
    layer.scaleY = k
    layer.alpha = faceIn.coerceIn(0f, 1f)
}

/** A soft gold glow and a gold ring behind the face when the end card has a crown. */
private fun DrawScope.drawCrownHalo(end: EndFace) {
    if (!end.crown) return
    // The glow fades to transparent 36dp beyond the face edge.
    val r = size.minDimension * 0.5f + 36.dp.toPx()
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFF2C14E).copy(alpha = 0.4f), Color.Transparent),
            center = center, radius = r
        ),
        radius = r
    )
    // Drawn after the glow so the ring sits on top, 2dp outside the face edge.
    drawCircle(
        color = Color(0xFFF2C14E),
        radius = size.minDimension / 2 + 2.dp.toPx(),
        style = Stroke(width = 4.dp.toPx())
    )
}

private fun reportAchievement(actions: EndActions, achievement: String) {
    actions.onAchievement(achievement)
}

/** Shows the speaking face if there is one, otherwise the avatar face clipped to a circle. */
@Composable
private fun EndFaceContent(end: EndFace, mood: AssistantAvatars.Mood, pose: String) {
    val say = end.sayFace
    // Only the fallback avatar is clipped; sayFace draws unclipped.
    if (say != null) say(22.dp) else Box(Modifier.size(22.dp).clip(CircleShape)) { end.face(22.dp, mood, pose, false) }
}
