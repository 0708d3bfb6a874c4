package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.outgoingFill
import com.zenmerex.app.ui.GlassKind
import com.zenmerex.app.ui.GlassMode
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.theme.AppTokens

private val Backs = listOf(
    DefaultChatBackground.Plain to "Plain",
    DefaultChatBackground.Gradient to "Gradient",
)

/** Glass mode picker; while glass is on, the kind picker (liquid only) and the tuning rows. */
@Composable
fun GlassControls(g: GlassPrefs, save: (GlassPrefs) -> Unit) {
    SegmentedControl(GlassMode.entries.map { it to it.title }, g.mode, onSelect = { save(g.copy(mode = it)) })
    // With glass off only the mode picker shows, and the kind picker and tuning rows are skipped.
    if (!g.on) return
    val liquid = g.mode == GlassMode.Liquid
    if (liquid) {
        SegmentedControl(
            GlassKind.entries.map { it to it.title }, g.kind,
            Modifier.padding(top = 10.dp), onSelect = { save(g.copy(kind = it)) },
        )
    }
    Group() {
        GridRow(ColorRole.Intensity, g.intensity, save) { intensity -> g.copy(intensity = intensity) }
        GridRow(ColorRole.Glow, g.glow, save) { glow -> g.copy(glow = glow) }
        // Smoothness applies only in liquid mode, the same condition that shows the kind picker.
        if (liquid) {
            GridRow(ColorRole.Smoothness, g.softness, save) { softness -> g.copy(softness = softness) }
        }
        GridRow(
            role = ColorRole.SpotlightGlow,
            enabled = true,
            checked = g.surfaceGlow,
            onCheck = { surfaceGlow -> save(g.copy(surfaceGlow = surfaceGlow)) },
            showSwatch = false,
        )
    }
}

/** A sample agent answer and the user's bubble rendered over the chosen background. */
@Composable
private fun ChatExample(
    t: AppTokens?,
    bg: DefaultChatBackground,
    agentBubbles: Boolean,
    agentFill: Color,
    agentInk: Color,
    bubbleGlass: GlassPrefs,
) {
    // The small top-start corner puts the agent bubble's tail on the left.
    val agentShape = RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp)
    // The small top-end corner puts the user bubble's tail on the right, opposite the agent's.
    val outShape = RoundedCornerShape(topStart = 14.dp, topEnd = 4.dp, bottomStart = 14.dp, bottomEnd = 14.dp)
    // The ink is black only when tokens exist and are light, and white when tokens are null.
    val myInk: Color = if (t?.dark == false) {
        Color.Black
    } else {
        Color.White
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        // The background is drawn first so the messages in the Column render over it.
        CustomBackgroundLayer(bg, Modifier.fillMaxSize())
        Column(
            Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            answer(agentBubbles, bubbleGlass, agentFill, agentShape, agentInk, "Sure, the kitchen light is on")
            Spacer(Modifier.height(8.dp))
            mine(outShape, t, myInk, "Convert this document")
        }
    }
}

@Composable
private fun answer(
    agentBubbles: Boolean,
    bubbleGlass: GlassPrefs,
    agentFill: Color,
    agentShape: RoundedCornerShape,
    agentInk: Color,
    text: String,
) {
    Surface(
        modifier = Modifier
            .widthIn(max = 230.dp)
            .then(
                if (agentBubbles && bubbleGlass.on) {
                    Modifier.glassSurface(shape = agentShape, tint = agentFill, prefs = bubbleGlass)
                } else {
                    Modifier
                },
            ),
        color = if (agentBubbles && bubbleGlass.on) Color.Transparent else agentFill,
        shape = agentShape,
        contentColor = agentInk,
    ) {
        // Without bubbles the answer has no padding and sits flush, like plain text.
        Message(
            text, agentInk,
            if (agentBubbles) Modifier.padding(horizontal = 12.dp, vertical = 7.dp) else Modifier,
        )
    }
}

@Composable
private fun ColumnScope.mine(
    outShape: RoundedCornerShape,
    t: AppTokens?,
    myInk: Color,
    text: String,
) {
    Box(
        Modifier
            .align(Alignment.End)
            .widthIn(max = 230.dp)
            .outgoingFill(outShape, t?.bubble ?: MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        Message(text, myInk, Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
    }
}
