package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.ui.AppText

// One card slot on the board; the freshest card gets a white glow and outline.
@Composable
private fun boardCardSlot(
    lastFresh: Boolean,
    s: Stage,
    spot: Spot21,
    face: CardFace,
    rowDim: Boolean,
    m: Modifier,
) {
    Box(m) {
        if (lastFresh) {
            // Drawn before the card so the glow and outline sit beneath it; matchParentSize
            // follows the card's size without changing how the Box is measured. Corner radius is
            // 0.12 of spot.rw, e.g. rw 50 gives 6 before s.d scaling.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer(remember<GraphicsLayerScope.() -> Unit> { { freshCardLayer() } })
                    .shadow(
                        s.d(10f),
                        RoundedCornerShape(s.d(spot.rw * 0.12f)),
                        ambientColor = Color.White,
                        spotColor = Color.White,
                    )
                    .border(
                        s.d(2f),
                        Color.White.copy(alpha = 0.85f),
                        RoundedCornerShape(s.d(spot.rw * 0.12f)),
                    )
            )
        }
        // Sized from spot.rw, the same base as the glow's corners, so the outline follows the
        // card's edge.
        TableCard(face, s.d(spot.rw), dim = rowDim)
    }
}

// Slight counter-clockwise tilt.
private val tiltedCardLayer: GraphicsLayerScope.() -> Unit = { rotationZ = -6f }

@Composable
private fun summaryColumn(s: Stage) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AppText(
            "НАЧАЛО ПАРТИИ",
            color = Color(0xFFF2C14E),
            fontSize = s.sp(13f),
            fontWeight = FontWeight.Bold,
            letterSpacing = s.sp(1.6f),
        )
        // Held to one line so the column height stays fixed.
        AppText(
            "Ваша рука на всю партию",
            color = Color.White,
            fontSize = s.sp(17f),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(top = s.d(4f)),
        )
        // Centred because this line may wrap, unlike the headline.
        AppText(
            "4 карты из вашего набора · по одной за ход",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = s.sp(13.5f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = s.d(6f)),
        )
    }
}
