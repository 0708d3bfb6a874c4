/*
 * Renders a small animated chat demo for onboarding: a header, a user question, a typing
 * indicator, an assistant reply and two badges. The whole sequence is driven by the `asked` and
 * `answered` flags passed in from outside, plus the `reached` timeline checks.
 * `assistantsDemoBody` places that column inside a `DemoShot` frame with a fixed description
 * string, so callers only advance the two flags over time. Normally `asked` turns true before
 * `answered`; otherwise the reply would appear without its question.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.AppIcons

@Composable
private fun ColumnScope.assistantsDemoChat(
    asked: Boolean,
    answered: Boolean,
) {
    // ── Header ────────────────────────────────────────────────────────────────
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AssistantAvatar("Мила", "mint", 32.dp)
        Column {
            AppText(
                "Ассистенты",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // This uses the same condition as the `TypingIndicator` below, so the header label and
            // the indicator appear and disappear together.
            if (asked && !answered) {
                AppText(
                    "Мила печатает…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    // ── The exchange ──────────────────────────────────────────────────────────
    AnimatedVisibility(
        visible = asked,
        enter = fadeIn(tween(250)) + slideInHorizontally(tween(320)) { it / 3 },
    ) {
        // The user's bubble slides in from the right. For a 300-pixel-wide bubble, the offset `it
        // / 3` starts it 100 pixels to the right.
        MessageBubble(
            stringResource(R.string.onb_assistants_demo_question),
            mine = true,
        )
    }
    // Shown only while the question waits for its answer.
    AnimatedVisibility(
        visible = asked && !answered,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(120)),
    ) {
        // When `answered` turns true, this fades out in 120 ms while the reply fades in over 250
        // ms, so the two briefly overlap.
        TypingIndicator()
    }
    // The negative offset mirrors the question's animation, so the reply slides in from the left.
    AnimatedVisibility(
        visible = answered,
        enter = fadeIn(tween(250)) + slideInHorizontally(tween(320)) { -it / 3 },
    ) {
        AssistantReply {
            AssistantReplyAction(stringResource(R.string.onb_assistants_demo_action))
            AssistantReplyConfirm(stringResource(R.string.onb_assistants_demo_confirm))
        }
    }

    // ── Badges that pop in once the demo timeline reaches them ────────────────
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A damping ratio of 0.5 makes the scale spring overshoot and settle, which gives the
        // badge its pop.
        AnimatedVisibility(
            visible = reached(2500),
            enter = scaleIn(spring(dampingRatio = 0.5f)) + fadeIn(),
        ) {
            AppIcon(
                AppIcons.Bell,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(20.dp),
            )
        }
        // This uses a later timeline point than the bell (2650 versus 2500), so the avatar badge
        // follows the bell by 150 units.
        AnimatedVisibility(
            visible = reached(2650),
            enter = scaleIn(spring(dampingRatio = 0.5f)) + fadeIn(),
        ) {
            AssistantAvatar("Мила", "mint", 24.dp)
        }
    }
    AppText(
        "Помнят, напоминают, говорят голосом",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = quietStyle(),
    )
}

/**
 * Screenshot-style frame around the assistants chat demo.
 */
@Composable
private fun assistantsDemoBody(
    asked: Boolean,
    answered: Boolean,
) {
    // The string passed to `DemoShot` describes the demo as a whole, separately from the chat
    // content inside it.
    DemoShot("Пример чата с ассистентом Милой: она обещает напомнить завтра в 9:00") {
        assistantsDemoChat(asked, answered)
    }
}
