package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.rememberHaptics

// Draws one total badge: an animated number, a flashing and shaking backdrop, an optional label and a row of dots.
@Composable
private fun Total21(
    s: Stage, c: Offset, size: Float, value: Int, state: TableView.Sum,
    label: String?, mine: Boolean, show: Boolean, lit: Int = 0, of: Int = 0,
) {
    // When reduced motion is on, the number snaps and neither the flash nor the shake plays.
    val still = reduceMotion()
    // The total rolls up instead of snapping.
    val shown by animateIntAsState(targetValue = value, animationSpec = tween(if (still) 0 else 240), label = "total")
    val flash = remember { Animatable(0f) }
    val shake = remember { Animatable(0f) }
    // Remembers the previous state. The effect also runs on first composition, but then prev
    // equals state, so a badge never animates just for appearing.
    var was by remember { mutableStateOf(state) }
    val haptics = rememberHaptics()
    // Keyed on state, so a new state cancels any flash or shake still running and starts from
    // there.
    LaunchedEffect(state) {
        val prev = was; was = state
        if (!still && prev != state) {
            when (state) {
                TableView.Sum.Gold -> {
                    // Only the player's own badge gives a haptic.
                    if (mine) haptics.lock()
                    // Snapping to 0 first restarts the flash cleanly even if an earlier one was
                    // cut off partway.
                    flash.snapTo(0f); flash.animateTo(1f, tween(160)); flash.animateTo(0f, tween(240))
                }
                TableView.Sum.Red -> {
                    // Three swings of 30 ms each way, then 20 ms back to rest: 3 × 60 + 20 = 200
                    // ms in all.
                    repeat(3) { shake.animateTo(1f, tween(30)); shake.animateTo(-1f, tween(30)) }
                    shake.animateTo(0f, tween(20))
                }
                else -> Unit
            }
        }
    }
    // The effect above still runs while hidden, so `was` stays current and showing the badge later
    // replays nothing.
    if (!show) return
    val (bg, ink) = when (state) {
        TableView.Sum.Gold -> Brush.verticalGradient(listOf(Color(0xFFF8DE8C), Color(0xFFE0A928))) to Color(0xFF2A2110)
        TableView.Sum.Red  -> Brush.verticalGradient(listOf(Color(0xFFF0485E), Color(0xFFB01C30))) to Color.White
        else               -> Brush.verticalGradient(listOf(Color(0xFF2B2A30), Color(0xFF17161B))) to Color.White
    }
    // The label sits under the badge, tinted by the total's state.
    val lc = when (state) {
        TableView.Sum.Gold -> Color(0xFFF6DE97)
        TableView.Sum.Red  -> Color(0xFFFFB3BD)
        else               -> Color(0xFFF2C14E)
    }
    // The 90-wide column is centred on c.x, and its top is half the circle above c.y, so the
    // circle is centred on c.
    Column(
        at(Modifier, s, c.x - 45f, c.y - size / 2).width(s.d(90f))
            .graphicsLayer { shakeLayer(shake, s, this) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(s.d(size)).drawBehind { flashBackground(state, flash, s, this) }
                .shadow(s.d(5f), CircleShape).clip(CircleShape)
                .background(bg)
                .semantics { labelSemantics(value, label, this) },
            contentAlignment = Alignment.Center,
        ) {
            // Three-digit totals use a smaller font. With a size of 50 that is 18 instead of 23.
            AppText(
                shown.toString(), color = ink,
                fontSize = s.sp(size * (if (shown < 100) 0.46f else 0.36f)),
                fontWeight = FontWeight.ExtraBold, letterSpacing = s.sp(-0.5f),
            )
        }
        if (label != null) {
            Box(
                Modifier.padding(top = s.d(5f)).clip(RoundedCornerShape(s.d(9f)))
                    .background(Color.Black.copy(alpha = 0.42f))
                    .padding(horizontal = s.d(8f), vertical = s.d(1.5f)),
                contentAlignment = Alignment.TopStart,
            ) {
                AppText(label, color = lc, fontSize = s.sp(11.5f), fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        // One dot per step; the first `lit` of them are lit.
        if (of > 0) {
            Row(
                Modifier.padding(top = s.d(5f)),
                horizontalArrangement = Arrangement.spacedBy(s.d(4f)),
                verticalAlignment = Alignment.Top,
            ) {
                // If lit is at least `of`, every dot is lit. If lit is 0 or less, none are.
                repeat(of) { i ->
                    Box(
                        Modifier.size(s.d(9f)).clip(CircleShape)
                            .then(
                                if (i < lit) Modifier.background(Brush.radialGradient(
                                    listOf(Color(0xFFFFF2C2), Color(0xFFF2C14E), Color(0xFFB98418)),
                                ))
                                else Modifier.background(Color.Black.copy(alpha = 0.3f))
                                    .border(s.d(1.5f), Color.White.copy(alpha = 0.28f), CircleShape),
                            ),
                    )
                }
            }
        }
    }
}
