package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow

@Composable
private fun ColumnScope.assistantOverviewActions(
    values: Map<AssistantPage, String>,
    onPage: (AssistantPage) -> Unit,
    onRestart: () -> Unit,
) {
    Group {
        NavRow(
            AssistantPage.Expert.title,
            icon = AssistantPage.Expert.icon,
            hue = AssistantPage.Expert.hue,
            value = values[AssistantPage.Expert],
            onClick = { onPage(AssistantPage.Expert) },
        )
        NavRow(
            "Перезапуск…",
            icon = Icons.Outlined.RestartAlt,
            hue = Hue.Grey,
            onClick = onRestart,
        )
    }
}

@Composable
private fun ColumnScope.assistantOverviewContent(
    client: HappierClient,
    assistant: Assistants.Assistant,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit,
    onRestart: () -> Unit,
) {
    // Computed once and shared, so the page rows and the action rows show the same values.
    val values = assistantPageValues(client, assistant, state)
    assistantOverviewPages(values, onPage)
    assistantOverviewActions(values, onPage, onRestart)
}

@Composable
fun AssistantOverview(
    client: HappierClient,
    assistant: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onRestart: () -> Unit,
) {
    AssistantHero(client, assistant, online, onAvatar)
    AssistantMain {
        assistantOverviewContent(
            client = client,
            assistant = assistant,
            state = state,
            onPage = onPage,
            onRestart = onRestart,
        )
    }
}

@Composable
private fun AssistantHero(
    client: HappierClient,
    assistant: Assistants.Assistant,
    online: Boolean,
    onAvatar: () -> Unit,
) {
    // Only the red channel of the background is checked: below half intensity the theme counts as
    // dark, which picks the glow variant and the backdrop strengths.
    val dark = MaterialTheme.colorScheme.background.red < 0.5f
    // Keyed on assistant id and theme, so the glow is recomputed when either changes and not on
    // every recomposition.
    val glow = remember(assistant.id, dark) { avatarGlowColor(assistant.id, dark) }
    val card = MaterialTheme.colorScheme.background

    Box(
        Modifier
            .fillMaxWidth()
            .drawBehind { heroBackdrop(card, glow, dark, this) }
            .padding(top = 4.dp, bottom = 4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            AssistantAvatar(assistant, 92.dp, onClick = onAvatar)
        }
    }
    Spacer(Modifier.height(12.dp))
    Text(
        assistant.name,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    val role = assistant.role
    if (role != null) {
        Spacer(Modifier.height(2.dp))
        Text(
            role,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    val descriptionText = description(assistant)
    // Blank descriptions skip the spacer too, so no empty gap is left; role does the same on null.
    if (descriptionText.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(
            descriptionText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(online)
        Spacer(Modifier.width(6.dp))
        // The visible text and the accessibility description below say the same thing, so keep
        // their wording in step.
        Text(
            "${client.serverName}, ${if (online) "в сети" else "не в сети"}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.semantics { heroStatusDescription(online, client.serverName, this) },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }

    Spacer(Modifier.height(18.dp))
}

// Radial glow from the upper left that fades into the plain card colour.
private fun heroBackdrop(card: Color, glow: Color, dark: Boolean, drawScope: DrawScope): Unit {
    // Dark themes get a weaker peak tint (34% glow against 50%) and a weaker mid stop (12% against
    // 16%).
    val alpha = if (dark) 0.34f else 0.50f
    val fade = lerp(card, glow, if (dark) 0.12f else 0.16f)
    val heroCenter = Offset(drawScope.size.width * 0.18f, drawScope.size.height * 0.08f)
    // Centre at 18% of width and 8% of height, radius 1.1 × the longer side. For a 400×200 box
    // that gives centre (72, 16) and radius 440. The farthest corner is about 376 away, so the
    // gradient never reaches its outer card stop inside the box.
    drawScope.drawRect(
        brush = Brush.radialGradient(
            0.00f to lerp(card, glow, alpha),
            0.62f to fade,
            1.00f to card,
            center = heroCenter,
            radius = kotlin.math.max(drawScope.size.width, drawScope.size.height) * 1.1f,
        ),
    )
}

/**
 * Overrides what screen readers announce for the status text.
 */
private fun heroStatusDescription(online: Boolean, serverName: String, semantics: SemanticsPropertyReceiver): Unit {
    semantics.contentDescription = if (online) "$serverName, в сети" else "$serverName, не в сети"
}
