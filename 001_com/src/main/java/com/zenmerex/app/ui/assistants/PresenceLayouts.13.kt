package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Presence

/** A small corner mark placed over a body. [start] puts it on the top-left corner,
 *  otherwise on the top-right. A null [corner] shows the body alone. */
@Composable
private fun AtCorner(
    corner: @Composable (() -> Unit)?,
    start: Boolean,
    body: @Composable () -> Unit,
) {
    // Without a mark there is no top padding, so the body keeps its own size.
    if (corner == null) {
        body()
        return
    }
    // Top room for the mark, which is lifted up by its offset.
    Box(modifier = Modifier.padding(top = 14.dp)) {
        body()
        // Drawn after the body so the mark sits on top of it. The 14dp upward lift equals the top
        // padding, so the mark stays inside the Box.
        Box(
            modifier = Modifier
                .align(if (start) Alignment.TopStart else Alignment.TopEnd)
                .offset(x = if (start) (-10).dp else 10.dp, y = (-14).dp),
        ) { corner() }
    }
}

/** One stroke around a rounded rect inset by [pad], in the given [color]. [grow] widens the
 *  outline outward (also growing the corner radius), and [effect] is applied to the stroke. */
private fun DrawScope.portraitEdgeRing(
    pad: Float, rect: Size, radius: Float, width: Float,
    color: Color,
    grow: Float = 0f,
    effect: PathEffect? = null,
) {
    // Strokes are centred on the path, so insetting by half the width keeps the outer edge at pad.
    // With pad 4, width 2, rect 100x100 and no grow, the rect is drawn at (5,5) sized 98x98, and
    // the outer edge spans 4 to 104.
    drawRoundRect(
        color = color,
        topLeft = Offset(pad + width / 2f - grow, pad + width / 2f - grow),
        size = Size(rect.width - width + 2f * grow, rect.height - width + 2f * grow),
        cornerRadius = CornerRadius(radius + grow, radius + grow),
        style = Stroke(
            width = width,
            pathEffect = effect,
        ),
    )
}

/** The accessibility description of a comm portrait — who it names and what it's showing. */
private fun commPortraitSemantics(
    name: String,
    presence: Presence,
    semantics: SemanticsPropertyReceiver,
) {
    // The name and the presence are kept in separate properties so they are announced as label and
    // state.
    semantics.contentDescription = name
    semantics.stateDescription = said(presence)
}
