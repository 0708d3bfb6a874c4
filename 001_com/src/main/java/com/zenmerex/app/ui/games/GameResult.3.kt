package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton

/**
 * The end face: a rounded, shadowed card whose colours follow the light or dark
 * background, with its content tinted by the matching ink colour.
 */
@Composable
private fun EndCard(
    end: EndFace,
    narrow: Boolean,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    faceIn: Float,
) {
    val (mood, poseLine) = endMood(end.outcome, end.iResigned)
    // Relative luminance runs from 0 to 1, so a background below the midpoint counts as dark; this
    // one flag picks the card fill and the ink, and is passed down.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val shape = RoundedCornerShape(30.dp)
    // Ink contrasts with the card fill chosen below: white on the dark fill, near-black on the
    // white one.
    val ink = if (dark) Color.White else Color(0xFF1B1B1F)
    val say = end.say
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(30.dp, shape)
            .clip(shape)
            .background(if (dark) Color(0xFF24232A).copy(alpha = 0.97f) else Color.White.copy(alpha = 0.98f))
            .padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Providing ink as the content colour lets text and icons inside inherit it without each
        // taking a colour argument.
        CompositionLocalProvider(LocalContentColor provides ink) {
            EndCardContent(
                faceIn = faceIn, end = end, narrow = narrow, ink = ink, actions = actions,
                say = say, voice = voice, accent = accent, waitingSay = waitingSay,
                mood = mood, pose = poseLine, dark = dark,
            )
        }
    }
}

/** One end-face action; [primary] uses the primary button kind, otherwise the quiet one. */
@Composable
private fun EndButton(
    text: String,
    icon: ImageVector,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // fillMaxWidth is chained onto the caller's modifier, so every end button stretches to the
    // available width.
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Quiet,
        size = ButtonSize.Large,
        icon = icon,
    )
}
