package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceAccents
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceBorder
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.floatingGlass
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Look & feel for every presence rendered in this file. */
private val LocalPresenceLook = compositionLocalOf {
    // This default applies wherever no look has been provided.
    PresenceLook(
        backdrop = PresenceBackdrop.Light,
        border = PresenceBorder.Glow,
        accent = PresenceAccents.SignalCore,
    )
}

// -- Shared round frame ---------------------------------------------------------------

@Composable
private fun RoundFrame(
    presence: Presence,
    face: @Composable () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current
    val look = LocalPresenceLook.current
    val lit = look.backdrop == PresenceBackdrop.Light
    // Without app tokens, the glow falls back to the theme's primaryContainer color.
    val soft = tokens?.accentSoft ?: scheme.primaryContainer
    // Only Speaking, Listening and Hearing count as live. Every other activity gets the thinner,
    // fainter ring.
    val live = presence.activity == Presence.Activity.Speaking ||
        presence.activity == Presence.Activity.Listening ||
        presence.activity == Presence.Activity.Hearing
    Box(
        modifier = Modifier.floatingGlass(CircleShape).padding(5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The "light" backdrop is a soft radial glow behind the face.
        val glow = if (lit) {
            Modifier.background(Brush.radialGradient(listOf(soft, soft.copy(alpha = 0.35f))), CircleShape)
        } else {
            Modifier
        }
        Box(
            modifier = glow.drawWithContent {
                // A ring around the face, stronger while the presence is live.
                val color = tokens?.accentSoft ?: scheme.primary
                val width = (if (live) 3f else 2.6f).dp.toPx()
                drawCircle(
                    color = color.copy(alpha = if (live) 0.78f else 0.66f),
                    radius = size.minDimension / 2f - width / 2f,
                    style = Stroke(width = width, cap = StrokeCap.Round),
                )
                // The ring is drawn before the content, so the face paints over any part of the
                // ring it overlaps.
                drawContent()
            },
            contentAlignment = Alignment.Center,
        ) {
            face()
        }
    }
}
