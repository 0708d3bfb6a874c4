/*
 * Shows the current in-app banner as a floating card at the top of an enclosing Box, reading the
 * banner from the InAppBanners.current flow and person avatars from the client. A non-null banner
 * is copied into a remembered value that feeds the card, while the live flow value alone decides
 * visibility. The card hides only when the flow's value becomes null, so the timer, swipe and tap
 * paths all rely on InAppBanners.dismiss with the banner's session id to change that value.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.InAppBanners
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.PersonAvatar
import kotlinx.coroutines.delay

/**
 * Delay in milliseconds before the effect dismisses a banner, so 4_000L is 4 seconds.
 */
private const val BANNER_MS = 4_000L

/** Top slide-down banner preview of the current in-app banner. Auto-dismisses
 *  after 4 s, swipe-up dismisses, tap opens the session. The last banner's data
 *  stays rendered while it slides out, so dismissal doesn't blank the content. */
@Composable
fun BoxScope.InAppBannerHost(client: HappierClient, onOpen: (String) -> Unit) {
    // A null value means no banner should be visible.
    val banner by InAppBanners.current.collectAsState()
    // Used only for banners with a person author, through LocalPersonAvatars below.
    val avatars by client.avatars.collectAsState()
    // Keep the last shown banner so the exit animation can still render its content.
    var shown by remember { mutableStateOf(banner) }
    // Only non-null values overwrite shown. For example, the sequence A, then null leaves shown as
    // A, so the exit animation still draws A.
    if (banner != null) shown = banner

    // Auto-dismiss — keyed on the banner so a new arrival restarts the 4 s timer.
    LaunchedEffect(banner) {
        // When a dismissal makes banner null, the restarted effect returns here and schedules no
        // timer.
        val b = banner ?: return@LaunchedEffect
        delay(BANNER_MS)
        // Dismisses by the captured banner's session id, not by whatever is current later.
        InAppBanners.dismiss(b.sessionId)
    }

    // The lambdas return -it, the full height of the card, so it enters from and leaves toward
    // just above the top edge.
    AnimatedVisibility(
        visible = banner != null,
        modifier = Modifier.align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // Null only if no banner has ever arrived, in which case nothing is drawn.
        val b = shown ?: return@AnimatedVisibility
        val shape = RoundedCornerShape(16.dp)
        // widthIn(max = 520.dp) before fillMaxWidth makes the card span the width, capped at 520
        // dp. The pointerInput is keyed on the session id so a new banner restarts the detector
        // with its own id. A drag step moving more than 8 px upward, which gives a negative
        // dragAmount, counts as a swipe.
        Surface(
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()
                // a11y: announce "<title>: <text>".
                .semantics { contentDescription = "${b.title}: ${b.text}" }
                .pointerInput(b.sessionId) {
                    // Swipe up dismisses.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount < -8f) InAppBanners.dismiss(b.sessionId)
                    }
                }
                .clickable {
                    // Dismissing first starts the exit animation as the session opens.
                    InAppBanners.dismiss(b.sessionId)
                    onOpen(b.sessionId)
                },
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Human author → person avatar; assistant → its avatar pack.
                if (b.personId != null) {
                    CompositionLocalProvider(LocalPersonAvatars provides avatars) {
                        PersonAvatar(b.title, b.personId, 40.dp)
                    }
                } else {
                    // Assistant banners get their avatar from assistantPack instead of person
                    // avatars.
                    AssistantAvatar(b.title, b.assistantPack, 40.dp)
                }
                Spacer(Modifier.width(12.dp))
                // The title is clipped to one line and the text to two, both ending in an
                // ellipsis.
                Column {
                    AppText(b.title, style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    AppText(b.text, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
