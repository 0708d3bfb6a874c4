package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.max

/**
 * Маркер выбывшего игрока у места за столом: полупрозрачный круглый фон и плашка «не играет».
 */
@Composable
private fun BoxScope.DroppedSeat(s: Stage, face: Offset, size: Float) {
    // подложка seat'а-круга (полупрозрачный тёмный круг), под ней — статус-pill
    Box(around(Modifier, s, face.x, face.y, size + 6f, size + 6f)
        .clip(CircleShape)
        .background(Color(0xFF101014).copy(alpha = .62f)))
    // The 120-wide box starts 60 left of face.x so the pill centres under the seat; near the left
    // edge the start is held at 4, e.g. face.x = 30 gives 4, shifting the pill right of centre.
    Box(at(Modifier, s, max(4f, face.x - 60f), face.y + size / 2 + 40f)
        .width(s.d(120f)),
        contentAlignment = Alignment.Center) {
        // Placed after the circle, so the pill draws on top of it.
        StatusPill(s, "не играет", Icons.Outlined.PersonOff, color = Color.White.copy(alpha = .8f))
    }
}
