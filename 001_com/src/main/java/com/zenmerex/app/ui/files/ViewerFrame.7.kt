/*
 * Wraps a file viewer's content in a full-screen frame with back handling, previous/next arrow
 * buttons and an optional notice bubble. The content is given a ViewerBars value through
 * LocalViewerBars, and its onContent callback toggles a local idle flag and calls onPeek. That
 * flag, or controller.peeked(), decides whether the arrows are faded in. The arrows are wired to
 * the controller's previous() and next(), each after a haptic threshold call.
 */
package com.zenmerex.app.ui.files

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * Set floatingSaid to true when the caller places the notice itself; the frame then draws no
 * notice of its own.
 */
@Composable
fun ViewerFrame(
    controller: ViewerController,
    notice: String?,
    onBack: () -> Unit,
    onPeek: () -> Unit,
    modifier: Modifier = Modifier,
    floatingSaid: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Kept with remember, so it survives recomposition but starts again as false when the frame
    // leaves the composition. Only the bars' onContent callback changes it.
    val idle = remember { mutableStateOf(false) }

    // While the frame is composed, a system back press goes to onBack instead of the default back
    // behaviour.
    BackHandler(onBack = onBack)

    // The on-screen ‹ › ask the controller and are left out when there is
    // nothing that way.
    val previous: (() -> Unit)? = if (controller.hasPrevious) {
        { haptic.threshold(); controller.previous() }
    } else {
        // A null here means no arrow is composed at all, rather than one that is only hidden.
        null
    }
    val next: (() -> Unit)? = if (controller.hasNext) {
        { haptic.threshold(); controller.next() }
    } else {
        null
    }

    // This is rebuilt on each recomposition, so the bars passed to the content always carry the
    // current idle value. Each content tap flips idle (false to true to false) and also calls
    // onPeek.
    val bars = ViewerBars(
        idle = idle.value,
        onContent = {
            idle.value = !idle.value
            onPeek()
        },
    )

    // The arrows show if either source asks for them. With idle false and peeked() false, both
    // arrows fade out; if either is true, they fade in.
    val visible = idle.value || controller.peeked()

    // With a null notice, nothing is drawn. The first 12.dp padding sits outside the rounded
    // background, which keeps the bubble off the screen edge. The later padding sits inside the
    // background, around the text.
    val said: @Composable (Modifier) -> Unit = { m ->
        notice?.let {
            AppText(
                text = it,
                modifier = m
                    .padding(12.dp)
                    .widthIn(max = 560.dp)
                    .background(
                        MaterialTheme.colorScheme.secondaryContainer,
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Uses BoxScope as its receiver so each arrow can be aligned to the centre of the left or
    // right edge.
    val arrows: @Composable BoxScope.() -> Unit = {
        previous?.let { go ->
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.CenterStart),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                Arrow(
                    icon = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    label = "Предыдущее",
                    onClick = go,
                    modifier = Modifier,
                )
            }
        }
        next?.let { go ->
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                Arrow(
                    icon = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    label = "Следующее",
                    onClick = go,
                    modifier = Modifier,
                )
            }
        }
    }

    // Only the content sees the bars; the arrows and, unless it floats, the
    // notice are laid over it.
    Box(modifier = Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalViewerBars provides bars) {
            content()
        }
        // Box children drawn later sit on top, so the arrows cover the content and the notice
        // covers both.
        arrows()
        if (!floatingSaid) {
            said(Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun Arrow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.padding(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

