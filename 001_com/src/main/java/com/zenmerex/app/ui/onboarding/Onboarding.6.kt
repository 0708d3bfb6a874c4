package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Demo chat ---------------------------------------------------------------

@Composable
private fun Bubble(text: String, mine: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The width cap is 300 dp, so long messages wrap inside the bubble. The bubble is
        // right-aligned when mine is true and left-aligned otherwise.
        Surface(
            Modifier.widthIn(max = 300.dp),
            RoundedCornerShape(18.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest,
        ) { Text(text, Modifier.padding(12.dp)) }
    }
}

/** "Lesakaraltsen dabil..." xuxen, etorrita moduan. */
@Composable
private fun Typing() {
    val t = rememberInfiniteTransition(label = "typing")
    // Phase runs linearly from 0 to 3 every 900 ms, so toInt() gives 0, 1 or 2 dots for about 300
    // ms each. Three dots appear only at the exact endpoint before the animation restarts.
    val phase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "phase")
    val density = LocalDensity.current
    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Text(
            "Lesakaraltsen dabil" + ".".repeat(phase.toInt()),
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontStyle = FontStyle.Italic,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            // Sized in dp so the indicator ignores the user's font scale.
            fontSize = with(density) { 14.dp.toSp() },
        )
    }
}

/** Bizi den "pertsonala" panelaren laburpen ilun bat: galdera latza azaltzen da, erantzunarekin ordezten dela. */
@Composable
private fun AssistantsDemo() {
    // The bubbles depend on these two flags, which reached() gives for thresholds of 500 and 1900.
    val asked = reached(500); val answered = reached(1900)
    Appear(delayMs = 250) {
        Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, tonalElevation = 2.dp) {
            Column(Modifier.padding(14.dp)) {
                Text("\uD83D\uDCAC  Egin Lesakari / Genial / Paco-ri", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The question bubble requires asked && !answered. Once answered is set it hides,
                // even though asked stays true, so it gives way to the reply instead of stacking
                // above it.
                AnimatedVisibility(visible = asked && !answered) { Bubble("Oso ondo esan dit pistakUDtokiaren paperakos, baina zure ahotsak ezin du fitxatu.  Esan nitzake lasaitu eta zertara bideratu nahi duzun?", mine = false) }
                AnimatedVisibility(visible = answered) { Bubble("MEM-ekin hitz egin ditut eta Julenentzat MAMTA-ri dei txiki bat egiteko eskatu diot.  Besterik?", mine = true) }
            }
        }
    }
}

// --- Infografia txartel bat instalazio-urrats bakoitzeko --------------------

@Composable
private fun Step(n: Int, title: String, text: String, done: Boolean = false, delayMs: Int = 0, actions: (@Composable ColumnScope.() -> Unit)? = null) {
    Appear(delayMs = delayMs) {
        Card(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = if (done) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh),
        ) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            // The done state flips the badge colors. A done card is filled with primaryContainer,
            // so the badge switches to solid primary with onPrimary to stay distinct from the
            // card.
            val bg = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer
            val fg = if (done) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
            Box(Modifier.size(28.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
                if (done) Icon(Icons.Filled.Check, null, tint = fg, modifier = Modifier.size(16.dp))
                else Text("$n", fontWeight = FontWeight.Bold, color = fg, fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            // The weight takes the width left after the 28 dp badge and 12 dp gap, so long titles
            // and text wrap instead of pushing past the card edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp))
                Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                // The actions lambda is laid out in this Row, but its receiver is the enclosing
                // Column's ColumnScope, not the RowScope.
                if (actions != null) { Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { actions() } }
            }
        } }
    }
}
