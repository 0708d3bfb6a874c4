package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.ui.floatingGlass
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Assistant portrait in a glass frame, with optional side rail, hint bubble, caption and corner slot. */
@Composable
fun CommPortrait(
    presence: Presence,
    name: String,
    avatar: String?,
    side: Dp,
    onTap: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
    tapLabel: String? = null,
    motion: Boolean = true,
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    visible: Boolean = true,
    plate: Boolean = true,
    named: Boolean = false,
    outfit: Outfit? = Outfit.None,
    noise: Boolean = true,
    ringing: Boolean = false,
    buttonsBefore: Boolean = false,
    corner: (@Composable () -> Unit)? = null,
    line: (@Composable () -> Unit)? = null,
    hint: String? = null,
    buttons: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = MaterialTheme.colorScheme
    val t = LocalAppTokens.current
    val dark = t?.dark ?: false
    val ended = presence.activity == Presence.Activity.Ended
    val flourish = motion && noise
    // Starts fully on when motion and noise are both allowed, so the first frame shows the
    // flourish; otherwise it stays at 0 and nothing below ever raises it.
    val burst = remember { Animatable(if (flourish) 1f else 0.0f) }
    // Runs once on entry. While ringing, burst is held at 1 here and released by the ringing
    // effect below.
    LaunchedEffect(Unit) { if (flourish && !ringing) burst.animateTo(0.0f, tween(360, easing = LinearEasing)) }
    // Keyed on ended, so the flash replays each time the call turns ended: jump to 1, then fade
    // out over 260 ms.
    LaunchedEffect(ended) {
        if (ended && flourish) {
            burst.snapTo(1f)
            burst.animateTo(0.0f, tween(260, easing = LinearEasing))
        }
    }
    // Swings between 0.72 and 0.92, taking 420 ms each way.
    val pulse by rememberInfiniteTransition().animateFloat(
        initialValue = 0.72f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(animation = tween(420), repeatMode = RepeatMode.Reverse),
    )
    // Fades a burst held by ringing once ringing stops. It skips the ended case so it does not cut
    // short the 260 ms ended flash.
    LaunchedEffect(ringing) { if (!ringing && burst.value > 0.0f && !ended) burst.animateTo(0.0f, tween(360, easing = LinearEasing)) }
    // Loops 0 to 1 every 4 s and jumps back to 0, so the drawing that reads it must look the same
    // at 0 and 1.
    val weave by rememberInfiniteTransition().animateFloat(
        initialValue = 0.0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(4000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
    )
    // Same looping ramp as weave but faster, one turn per 1.2 s.
    val arcTurn by rememberInfiniteTransition().animateFloat(
        initialValue = 0.0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
    )
    val pad = portraitPad(side)
    val radius = portraitRadius(side)
    // The outer corner is the inner radius plus the frame padding, so both curves stay an even pad
    // apart.
    val shell = RoundedCornerShape(radius + pad)
    val glass = RoundedCornerShape(radius)
    val packed = side < 120.dp
    val pack = AssistantAvatars.pack(packId)
    val accent = pack?.let { Color(it.color) } ?: c.primary
    val wash = t?.accentSoft ?: c.primaryContainer
    val wind =
        if (dark) {
            androidx.compose.ui.graphics.lerp(wash, Color.Black, 0.35f)
        } else {
            wash
        }
    val lit = LocalPresenceLook.current.backdrop == PresenceBackdrop.Light
    val studio: Brush =
        if (lit) {
            Brush.linearGradient(listOf(wind, androidx.compose.ui.graphics.lerp(wind, accent, if (dark) 0.12f else 0.16f)))
        } else {
            Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
        }
    // Alpha 0 when the backdrop is not Light, so the radial glow below draws nothing.
    val studioGlow = accent.copy(alpha = if (!lit) 0.0f else if (dark) 0.20f else 0.22f)
    // The corner slot is shifted 14 dp up, and this top padding keeps it inside the column's
    // bounds.
    Column(modifier = modifier.then(if (corner != null) Modifier.padding(top = 14.dp) else Modifier), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The hint goes on the outer side of the rail: first when buttons come before the
            // portrait, last otherwise.
            if (hint != null && buttonsBefore && !ended) PresenceSay(hint, Modifier.padding(top = side * 0.18f))
            if (buttonsBefore) CommPortraitRail(buttons, ended, packed)
            Box(modifier = Modifier.size(side).floatingGlass(shell), contentAlignment = Alignment.TopStart) {
                // Clicks and semantics sit inside the padding, so the glass frame band around the
                // portrait does not respond to taps.
                Box(modifier = Modifier.padding(pad).fillMaxSize().clip(glass).background(studio).background(Brush.radialGradient(listOf(studioGlow, Color.Transparent))).combinedClickable(onClickLabel = tapLabel, onLongClick = onHold, onClick = onTap).semantics { commPortraitLabel(name, presence, this) }.drawWithContent { commPortraitDraw(dark, ended, motion, ringing, flourish, burst, weave, pulse, this) }, contentAlignment = Alignment.Center) {
                    if (ended) {
                        Box(modifier = Modifier.matchParentSize().background(Color(4278915110)).drawWithContent { commPortraitGlow(this) })
                    } else {
                        // The avatar is drawn 24% larger than the inner area and nudged 7% down,
                        // then clipped by the glass. With a 80 dp inner area: bloom 99.2 dp,
                        // offset 5.6 dp.
                        val bloom = (side - pad * 2) * 1.24f
                        Box(modifier = Modifier.requiredSize(bloom).offset(y = (side - pad * 2) * 0.07f), contentAlignment = Alignment.TopStart) {
                            PresenceAvatarIn(presence, name, avatar, bloom, packId, playback, motion, visible, outfit)
                        }
                    }
                }
                Box(modifier = Modifier.matchParentSize().drawWithContent { commPortraitRing(presence, c, t, pad, radius, ended, ringing, arcTurn, this) })
                // Badge size is 17% of side, held between 18 and 23 dp. Side 100 dp gives 17 dp,
                // raised to 18 dp.
                if (!ended && !ringing) PresenceBadges(presence, (side * 0.17f).coerceIn(18.dp, 23.dp), false)
                corner?.let { slot -> Box(modifier = Modifier.align(if (buttonsBefore) Alignment.TopStart else Alignment.TopEnd).offset(x = if (buttonsBefore) (-14).dp else 14.dp, y = (-14).dp), contentAlignment = Alignment.TopStart) { slot() } }
            }
            if (!buttonsBefore) CommPortraitRail(buttons, ended, packed)
            if (hint != null && !buttonsBefore && !ended) PresenceSay(hint, Modifier.padding(top = side * 0.18f))
        }
        // A ringing call always shows the name, even when named is false.
        if (plate) PortraitCaption(presence, name, named || ringing, ended, ringing, side)
        line?.invoke()
    }
}

/** Small inline hint bubble shown beside the portrait. */
@Composable
fun PresenceSay(text: String, modifier: Modifier = Modifier) {
    val t = LocalAppTokens.current
    val tint = t?.accentSoft ?: MaterialTheme.colorScheme.primaryContainer
    val onTint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.6f)
    // A 999 dp radius is larger than any half-height here, so the shape renders as a pill or
    // circle.
    val square = RoundedCornerShape(999.dp)
    // The fill is fully transparent, so only the 1 dp tinted border is visible.
    Surface(modifier = modifier.clip(square), shape = square, color = tint.copy(alpha = 0.0f), border = BorderStroke(1.dp, tint)) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Box(modifier = Modifier.size(7.dp).clip(square).thinkPhase().background(onTint))
            Box(modifier = Modifier.size(7.dp).clip(square).thinkPhase().background(onTint))
            Spacer(Modifier.width(3.dp))
            Box(modifier = Modifier.size(7.dp).clip(square).thinkPhase().background(onTint))
            Spacer(Modifier.width(4.dp))
            Text(text = text, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp), maxLines = 1)
        }
    }
}
