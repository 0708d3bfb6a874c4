package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoTile
import com.zenmerex.app.ui.Hue

// Relative bar heights of the voice wave.
private val WAVE = floatArrayOf(0.3f, 0.6f, 0.9f, 0.5f, 1f, 0.7f, 0.4f, 0.8f, 0.5f, 0.7f, 0.3f, 0.6f, 0.9f, 0.5f)

@Composable
private fun RowScope.assistantBentoTiles(
    state: AssistantSettingsState,
    memory: String,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    assistant: Assistants.Assistant,
) {
    // Read once into a local so the null check and the count shown below use the same value. While
    // it is null, the tile shows "…" with no unit.
    val facts = state.facts
    BentoTile(
        label = "Память",
        icon = AssistantPage.Memory.icon,
        hue = AssistantPage.Memory.hue,
        value = facts?.toString() ?: "…",
        unit = facts?.let { ruPlural(it, "факт", "факта", "фактов") },
        detail = memory,
        onClick = { onPage(AssistantPage.Memory) },
        modifier = Modifier.weight(1f),
    )
    BentoTile(
        label = "Аватар",
        icon = Icons.Outlined.Face,
        hue = Hue.Green,
        onClick = onAvatar,
        modifier = Modifier.weight(1f),
        visual = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(assistant.name, assistant.avatar, size = 40.dp)
                Spacer(Modifier.width(10.dp))
                // One line with an ellipsis keeps a long avatar title from growing the tile's
                // height.
                AppText(
                    assistantAvatarTitle(assistant.avatar),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        },
    )
}

/** Убирает маркеры списка (`- заметка` → `заметка`). */
private fun trimWordMarks(it: String): String =
    it.trim().removePrefix("-").removePrefix("·").trim()

// Semantics block of the voice wave; sets no properties.
private fun SemanticsPropertyReceiver.voiceWaveSemantics() {}


// ── Voice wave ─────────────────────────────────────────────────────────────

/** Draws decorative bars whose heights follow [WAVE]. */
private fun DrawScope.drawVoiceWave(color: Color) {
    val barWidth = 3.dp.toPx()
    val gap = 7.dp.toPx()
    // gap is the stride from one bar to the next, so a bar is drawn every 7dp. The bar count is
    // capped at WAVE.size so WAVE[i] stays in range. For example, 70px / 7px gives 10 bars, and
    // 200px gives 28, capped to 14.
    val bars = (size.width / gap).toInt().coerceAtMost(WAVE.size)
    repeat(bars) { i ->
        val h = size.height * WAVE[i]
        val x = i * gap
        // Centers the bar vertically. Since no WAVE value exceeds 1, h ≤ height and y is never
        // negative.
        val y = (size.height - h) / 2
        drawRoundRect(color, Offset(x, y), Size(barWidth, h), CornerRadius(barWidth / 2))
    }
}
