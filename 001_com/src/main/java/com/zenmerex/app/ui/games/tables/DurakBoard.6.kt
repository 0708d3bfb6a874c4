package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.max

// Marker for a seat whose player is offline: a dimmed face, a cloud-off badge and a status pill.
@Composable
private fun BoxScope.AwaySeat(s: Stage, face: Offset, size: Float, onTap: (() -> Unit)? = null, name: String = "") {
    // The dimming disc is 6 larger than the face so it covers the face's rim. Taps and the spoken
    // name are attached only when onTap is given, so a passive seat gets neither.
    Box(Modifier.around(s, face.x, face.y, size + 6f, size + 6f).clip(CircleShape).background(Color(0xFF101014).copy(alpha = 0.62f)).then(if (onTap != null) Modifier.clickable(onClickLabel = "Что делать с местом", onClick = onTap).semantics { contentDescription = name } else Modifier))
    // The badge sits at the face's upper-right edge. The 2.5 padding leaves a dark ring around the
    // grey disc, and the icon has no description because it only decorates.
    Box(Modifier.around(s, face.x + size / 2f - 4f, face.y - size / 2f + 6f, 29f, 29f).clip(CircleShape).background(Color(0xFF17161B)).padding(s.d(2.5f)).clip(CircleShape).background(Color(0xFF6E6D7C)), contentAlignment = Alignment.Center) { Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(s.d(15f)), tint = Color.White) }
    // The pill starts 60 left of face.x, centring the 120-wide box, and is clamped to 4 so it
    // stays on screen: face.x = 40 gives 4, not -20.
    Box(Modifier.at(s, max(4f, face.x - 60f), face.y + size / 2f + 40f).width(s.d(120f)), contentAlignment = Alignment.Center) { StatusPill(s, "не в сети", Icons.Outlined.CloudOff, color = Color.White.copy(alpha = 0.8f)) }
}
