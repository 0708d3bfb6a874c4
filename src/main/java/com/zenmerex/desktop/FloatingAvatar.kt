/*
 * Draws an assistant's face in a floating desktop window and works out what that face should show.
 * rememberFloatingFace collects the client's sessions, settings, unread counts and preference
 * versions as Compose state. It picks the assistant whose avatar key matches and folds chat
 * activity, dictation, speech, quiet hours and a short "sent" pulse into one FloatingFace.
 * FloatingAvatar renders that result through PresenceFace, optionally over a tinted disc.
 * FloatingWaiting wraps a small disc-style avatar in a circular click target.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.ui.assistants.AvatarPlayback
import com.zenmerex.app.ui.assistants.PresenceFace
import com.zenmerex.app.ui.chat.Dictation
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// How long the face shows the "sent" state after an accepted send.
private const val SENT_MS = 1_600L

@Composable
fun FloatingAvatar(
    /// The source of sessions, preferences and playback.
    state: FloatingAssistantState,
    /// Outer size of the window (where the face is drawn).
    size: Dp,
    /// Size of the face itself.
    face: Dp = size,
    /// Presence to show instead of the one derived from the chat.
    talk: Presence? = null,
    /// Which assistant to show. Defaults to the primary one.
    key: String? = state.primaryKey,
    /// Drives the face's mouth.
    playback: AvatarPlayback? = state.avatarPlayback,
    /// A bubble behind the face.
    disc: Boolean = false,
) {
    // The face state is computed first so the disc below can take its tint from the chosen pack.
    val f = rememberFloatingFace(state, talk, key, playback)
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        if (disc) {
            val dark = LocalAppTokens.current?.dark ?: false
            val pack = AssistantAvatars.pack(f.packId)
            // Falls back to the theme's primary color when there is no pack id or the pack lookup
            // returns null.
            val own = pack?.let { Color(it.color) }
                ?: MaterialTheme.colorScheme.primary
            val base = if (dark) MaterialTheme.colorScheme.surfaceContainerHigh else Color.White
            // The disc is inset by 4% of the outer size. Its fill mixes 20% (dark theme) or 22%
            // (light theme) of the pack color into the base color.
            Box(
                Modifier.matchParentSize().padding(size * 0.04f)
                    .shadow(elevation = 6.dp, shape = CircleShape)
                    .background(lerp(base, own, if (dark) 0.20f else 0.22f), CircleShape)
            )
        }
        // With a disc the face argument is ignored and the face is 82% of the outer size, so a 50
        // dp window draws a 41 dp face.
        PresenceFace(f.presence, f.name, f.avatar, size = size, face = if (disc) size * 0.82f else face,
            playback = playback, motion = f.motion, visible = f.visible,
            packId = f.packId, outfit = f.outfit)
    }
}

@Composable
fun FloatingWaiting(state: FloatingAssistantState, onOpen: () -> Unit) {
    // Nothing at all is drawn when there is no primary assistant.
    val a = state.primary() ?: return
    Box(Modifier.size(50.dp), contentAlignment = Alignment.TopStart) {
        FloatingAvatar(state, size = 50.dp, disc = true)
        // This empty overlay sits above the avatar and carries the click handler and the
        // accessibility description for the whole 50 dp box.
        Box(Modifier.matchParentSize()
            .clip(CircleShape)
            .clickable(onClickLabel = "Открыть окошко ${a.name}", onClick = onOpen)
            .semantics { contentDescription = "${a.name} ждёт" })
    }
}

@Composable
fun rememberFloatingFace(
    state: FloatingAssistantState,
    talk: Presence? = null,
    key: String? = state.primaryKey,
    playback: AvatarPlayback? = state.avatarPlayback,
    shown: Boolean? = null,
): FloatingFace {
    val sessions by state.client.sessions.collectAsState()
    val settings by state.client.accountSettings.collectAsState()
    val counts by state.client.unreadCounter.counts.collectAsState()
    val inbox by state.client.inbox.items.collectAsState()
    // Read only to recompose when the inbox or the floating preferences change.
    inbox
    val version by state.desktopPrefs.floatingVersion.collectAsState()
    version
    val shared = state.appPrefs?.version?.collectAsState()?.value

    // Yields null when key is null or no listed assistant's avatar key matches it. Name, avatar
    // and session-driven presence then fall back to defaults.
    val a = Assistants.list(sessions.values, settings)
        .firstOrNull { Assistants.avatarKey(it.session) == key }
    val account = state.avatarAccount
    // A null pack id here, from a null key or from the preference lookup, turns the face off
    // through enabled.
    val packId = key?.let { state.desktopPrefs.floatingAvatarFace(account, it, a?.avatar) }
    val enabled = packId != null
    val motion = key != null && state.desktopPrefs.floatingAvatarMotion(account, key)
    // An explicit shown argument overrides state.avatarVisible. The floating preference must still
    // be enabled and not closed.
    val visible = (shown ?: state.avatarVisible) &&
        state.desktopPrefs.floatingEnabled && !state.desktopPrefs.floatingClosed
    val speech = state.avatarSpeaker?.collectAsState()?.value
    // Dictation only drives the listening state for the primary assistant or the current target;
    // any other key never shows listening.
    val listening = if (key == state.primaryKey || state.target()?.let { Assistants.avatarKey(it.session) } == key) {
        state.dictation()?.collectAsState()?.value is Dictation.Recording
    } else {
        false
    }
    val sid = a?.session?.id

    val quietUntil = state.desktopPrefs.floatingQuietUntil
    val night = state.desktopPrefs.floatingQuietNight
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Refreshes the clock at the next quiet boundary so the quiet state flips on time.
    LaunchedEffect(quietUntil, night) {
        while (true) {
            now = System.currentTimeMillis()
            // The next wake-up is the earlier of two times: a finite quietUntil still in the
            // future, or the next nightly boundary. When neither exists the loop ends and the
            // clock stops refreshing.
            val next = listOfNotNull(
                quietUntil.takeIf { now + 1 <= it && it < Long.MAX_VALUE },
                if (night) QuietNight.next(now) else null,
            ).minOrNull() ?: return@LaunchedEffect
            // Waits at least one second, so a boundary 300 ms away is checked after 1000 ms.
            delay((next - now).coerceAtLeast(1000L))
        }
    }
    val quiet = state.desktopPrefs.floatingQuiet(now)

    // Keyed on the session id, so switching assistants drops any pending "sent" state.
    var sent by remember(sid) { mutableStateOf(false) }
    // Restarts whenever the session, pack, motion or visibility changes. It stops playback and
    // clears "sent" before listening again.
    LaunchedEffect(state, sid, packId, motion, visible) {
        playback?.stop()
        sent = false
        if (visible && a != null) {
            coroutineScope {
                var pulse: Job? = null
                // This collection suspends for the effect's whole lifetime. Sends from other
                // sessions are ignored, and playback is only told about sends while the face is
                // enabled with motion.
                state.client.acceptedSends.collect { event ->
                    if (event.sessionId != a.session.id) return@collect
                    if (enabled && motion) playback?.confirmed(event.localId)
                    // The older pulse is cancelled and awaited so its finally block runs before
                    // the new pulse sets "sent". A second send 1 s after the first therefore shows
                    // "sent" for a fresh 1.6 s.
                    pulse?.cancelAndJoin()
                    pulse = launch {
                        try {
                            sent = true
                            delay(SENT_MS)
                        } finally {
                            sent = false
                        }
                    }
                }
            }
        }
    }

    // An explicit talk presence replaces everything derived from the chat, including quiet hours
    // and the "sent" pulse.
    val presence = talk ?: Presence.ofChat(
        a?.session?.isWorking ?: false,
        Presence.speaks(speech, account, sid),
        listening,
        sid?.let { state.attention()[it] },
        sid?.let { counts[it] } ?: 0,
        sent,
        quiet,
    )
    val choice = state.appPrefs?.let { p ->
        // Read only to recompose when the outfit preference changes.
        p.version.collectAsState().value
        p.presenceOutfit()
    }
    // Without app preferences the outfit is always Outfit.None.
    return FloatingFace(
        presence,
        a?.name ?: "Помощник",
        a?.avatar,
        packId?.takeIf { enabled },
        motion,
        visible,
        choice?.let { Outfit.today(it) } ?: Outfit.None,
    )
}
