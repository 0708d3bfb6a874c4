package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
private fun TypingDots(phase: State<Float>, density: Density) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The +3f keeps the dividend non-negative for phase ≥ 0, since Kotlin % takes the
        // dividend's sign. Each dot peaks at phase index + 0.5 and is 0 once more than 0.5 away,
        // e.g. phase 0.5 gives lifts 1, 0, 0.
        repeat(3) { index ->
            // Each dot peaks as the phase sweeps past its index.
            val lift = (1f - abs((phase.value - index + 3f) % 3f - 0.5f) * 2f)
                .coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .graphicsLayer { applyTypingLayer(density, lift, this) }
                    .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
            )
        }
    }
}

// Vertical slide offsets used by the assistants demo transitions.
private fun assistantEnterOffset(fullHeight: Int): Int = fullHeight / 4

/**
 * Negated so exit slides the opposite way from enter, e.g. height 400 enters from 100 and exits to
 * -100.
 */
private fun assistantExitOffset(fullHeight: Int): Int = -fullHeight / 4
