/*
 * Shows two bottom snackbars that hide themselves after a timeout: an undo bar with an action
 * label and a plain hint bar. Each composable starts a delayed callback keyed on its current
 * value. Each wraps its row in an AnimatedVisibility that fades and slides in or out by half its
 * height. Both draw on the shared BarSurface. The caller owns the state and must clear the value
 * to null in onGone for the bar to leave.
 */
package com.zenmerex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Lifetime of an undo bar in milliseconds, so eight seconds before onGone fires.
 */
private const val UNDO_MS = 8_000L

/**
 * The floating Undo bar — an inverse-surface snackbar. [undo] null = nothing to show;
 * otherwise it dismisses itself after [UNDO_MS] via [onGone], and animates in from the bottom.
 */
@Composable
// Вторые имена [onGone]: [onDone], [dismiss].
fun UndoBar(
    undo: Undo?, modifier: Modifier = Modifier, onDone: (() -> Unit)? = null, dismiss: (() -> Unit)? = null,
    onGone: () -> Unit = onDone ?: dismiss ?: {},
) {
    if (undo != null) {
        // Keyed on undo, so a new, unequal Undo cancels the pending delay and restarts the full
        // eight seconds. When undo turns null the effect leaves composition and its timer is
        // cancelled, so onGone never fires for a bar that is already cleared.
        LaunchedEffect(undo) {
            delay(UNDO_MS)
            onGone()
        }
    }
    // The lambda gives the start offset as half the full height: a bar 84 px tall slides in from
    // 42 px lower.
    AnimatedVisibility(
        visible = undo != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        // Once undo is null the body renders nothing, so the exit animation runs on an empty
        // container.
        val u = undo ?: return@AnimatedVisibility
        // Capped at 560dp, it spans narrower screens edge to edge inside the surface padding.
        BarSurface(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
            Row(
                modifier = Modifier.heightIn(min = 52.dp).padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it gets no content description. The spacer is only
                // added when an icon exists.
                u.icon?.let {
                    Icon(it, contentDescription = null, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(12.dp))
                }
                // Weight 1f hands the message all width left after the icon and the action label,
                // so long text wraps here instead of pushing the action off screen.
                AppText(
                    text = u.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                )
                // With softWrap off and one line, the action label stays intact at its natural
                // width. Tapping runs the undo and then calls onGone at once, before the timer.
                AppText(
                    text = u.action,
                    color = MaterialTheme.colorScheme.inversePrimary,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Button, onClick = withTap { u.run(); onGone() })
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                )
            }
        }
    }
}

/** Shared snackbar surface for [UndoBar]/[HintBar] — inverse surface, soft
 * shadow — with the `liveRegion` semantics that announces updates to accessibility services. */
@Composable
private fun BarSurface(modifier: Modifier, content: @Composable () -> Unit) {
    // The insets and outer padding come before the caller's modifier, so width limits apply inside
    // them. A polite live region lets screen readers announce a new message without interrupting
    // speech.
    Surface(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 16.dp)
            .then(modifier)
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 6.dp,
        content = content,
    )
}

/**
 * The quiet temporary info bar — the same snackbar surface as [UndoBar], minus the
 * action button. Auto-hides after [BarHint.ms] via [onGone]. [hint] null = hidden + animates out.
 */
@Composable
fun HintBar(hint: BarHint?, modifier: Modifier = Modifier, onGone: () -> Unit) {
    if (hint != null) {
        // Each hint sets its own duration via ms. The same key rules as the undo bar apply, so an
        // equal hint keeps the running timer.
        LaunchedEffect(hint) {
            delay(hint.ms)
            onGone()
        }
    }
    AnimatedVisibility(
        visible = hint != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        val h = hint ?: return@AnimatedVisibility
        // Only a 420dp cap and no fillMaxWidth, so the hint bar wraps its content instead of
        // spanning the screen.
        BarSurface(modifier = Modifier.widthIn(max = 420.dp)) {
            Row(
                modifier = Modifier.heightIn(min = 44.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                h.icon?.let {
                    Icon(it, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                }
                AppText(
                    text = h.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
    }
}
