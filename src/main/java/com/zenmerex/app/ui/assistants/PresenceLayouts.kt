package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.FLOATING_GLASS_ELEVATION
import com.zenmerex.app.ui.floatingShadowReach
import kotlin.math.round
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.floatingGlass
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.windowClass
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.PresenceLayout
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zenmerex.app.core.assistants.PresenceBackdrop
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.core.assistants.PresenceCall
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.zenmerex.app.core.assistants.Pose
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.lerp

// Fixed level patterns for the voice, user and flat states.
private val LEVEL_VOICE: List<Int> = listOf(5, 9, 13, 8, 11)
private val LEVEL_YOU: List<Int> = listOf(4, 7, 5, 10, 6)
/**
 * All three patterns hold five entries, so switching between them keeps the same count.
 */
private val LEVEL_FLAT: List<Int> = listOf(3, 3, 3, 3, 3)

/** Size of the unit button, 44.dp unless provided otherwise. */
private val LocalUnitButton: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 44.dp }

/** Default presence look. */
val LocalPresenceLook: ProvidableCompositionLocal<PresenceLook> =
    compositionLocalOf { PresenceLook() }

/** Stage timings in milliseconds for the static slide in and out. */
const val STATIC_IN_MS: Int = 360
/**
 * Exit is 100 ms shorter than the 360 ms entry.
 */
const val STATIC_OUT_MS: Int = 260

/**
 * Shadow room around the settled tile. Derived from
 * [FLOATING_GLASS_ELEVATION] via floatingShadowReach plus a 2.dp overlap.
 */
private val PRESENCE_SHADOW_ROOM: Dp = floatingShadowReach(FLOATING_GLASS_ELEVATION) + 2.dp

/**
 * Portrait frame inset and corner radius, scaled to the tile side and
 * rounded to whole dp, never below their minimums.
 */
private fun portraitPad(side: Dp): Dp = maxOf(4.dp, round(side.value * 0.04f).dp)
/**
 * Example: a 100.dp side gives a 13.dp radius. Below about 73.dp the product rounds under 10, so
 * the 10.dp floor applies. round() sends halves to the even neighbour.
 */
private fun portraitRadius(side: Dp): Dp = maxOf(10.dp, round(side.value * 0.13f).dp)

// Draws a glass pill with a line of presence text.

@Composable
fun PresenceSay(text: String, modifier: Modifier = Modifier) {
    // Modifier order matters here. The caller's modifier is applied outside, the fixed 176dp width
    // makes longer text wrap, and padding comes after floatingGlass so the text sits inset inside
    // the glass shape.
    AppText(
        text,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 13.5.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        modifier = modifier.width(176.dp).floatingGlass(RoundedCornerShape(18.dp),
            elevation = 8.dp)
            .padding(start = 13.dp, top = 9.dp, end = 13.dp, bottom = 10.dp)
    )
}

/** Caption under a portrait: an optional name row with a level meter, then a status icon and status line. */
@Composable
private fun PortraitCaption(presence: Presence, name: String, named: Boolean, over: Boolean, ringing: Boolean, side: Dp) {
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current

    val muted = Presence.Mark.MicOff in presence.marks
    val speaking = presence.activity == Presence.Activity.Speaking
    val hearing = presence.activity == Presence.Activity.Listening || presence.activity == Presence.Activity.Hearing
    val thinking = presence.activity == Presence.Activity.Thinking || presence.activity == Presence.Activity.Connecting

    // Order sets priority: an ended call beats ringing, and a muted mic beats any activity, so a
    // muted speaker still shows MicOff.
    val icon = when {
        over -> Icons.Outlined.CallEnd
        ringing -> Icons.Outlined.CellTower
        muted -> Icons.Outlined.MicOff
        speaking -> Icons.Outlined.GraphicEq
        hearing -> Icons.Outlined.Mic
        thinking -> Icons.Outlined.MoreHoriz
        presence.attention != null -> Icons.Outlined.ChatBubbleOutline
        else -> null
    }
    // Never engaged once the call is over or the mic is muted, so a muted ringing call shows the
    // ringing icon in the dim ink.
    val engaged = !over && !muted && (ringing || speaking || hearing || thinking || presence.attention != null)

    // Muted gets a flat meter rather than none. Ringing, ended, thinking and attention-only states
    // draw no meter.
    val levels = when {
        over || ringing -> null
        muted -> LEVEL_FLAT
        speaking -> LEVEL_VOICE
        hearing -> LEVEL_YOU
        else -> null
    }

    // One glass card, name row on top and status row under it.
    Column(
        modifier = Modifier
            .widthIn(min = side)
            .width(IntrinsicSize.Max)
            .floatingGlass(RoundedCornerShape(14.dp), elevation = 8.dp)
            .padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a name row no level meter is drawn, because the bars live only in this row.
        if (named) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    name,
                    color = scheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                )
                // The weighted spacer takes the leftover width of the full-width row, pushing the
                // meter to the trailing edge.
                Spacer(Modifier.width(8.dp).weight(1f))
                if (levels != null) {
                    LevelBars(levels, if (muted) tokens?.text30 ?: scheme.outline else scheme.primary)
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val ink = when {
                engaged -> scheme.primary
                else -> tokens?.text50 ?: scheme.onSurfaceVariant
            }
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = ink)
            }
            // Ended and ringing calls override the presence text.
            val text = when {
                over -> "конец связи"
                ringing -> "входящая связь"
                else -> presence.plate()
            }
            AppText(
                text,
                color = ink,
                fontSize = 12.sp,
                fontWeight = if (engaged) FontWeight.SemiBold else FontWeight.Normal,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
    }
}



/** A row of rounded bars, one per entry of [heights] (in dp), drawn in [color]. */
@Composable
private fun LevelBars(heights: List<Int>, color: Color) {
    // Bottom alignment makes the bars grow upward from a common baseline.
    Row(
        modifier = Modifier.height(13.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar is capped by the row's fixed 13dp height, so entries above 13 draw at 13dp. An
        // empty list leaves an empty 13dp row.
        heights.forEach { h ->
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = (h).dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(color),
            )
        }
    }
}


@Composable
internal fun UnitButton(
    icon: ImageVector,
    description: String,
    kind: UnitButtonKind = UnitButtonKind.Plain,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val unit = LocalUnitButton.current
    val colors = MaterialTheme.colorScheme
    val tokens = LocalAppTokens.current
    // Off swaps onSurface and surface, inverting Plain's colours onto a filled circle.
    val (bg, fg) = when (kind) {
        UnitButtonKind.Plain -> Color.Transparent to colors.onSurface
        UnitButtonKind.Lit -> colors.primary to colors.onPrimary
        UnitButtonKind.Off -> colors.onSurface to colors.surface
        // LocalAppTokens may provide null, so the danger colour falls back to the theme's error
        // colour. The icon stays white either way.
        UnitButtonKind.End -> (tokens?.danger ?: colors.error) to Color.White
    }
    Box(
        modifier = Modifier
            .size(unit)
            .clip(CircleShape)
            .background(bg)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { role = Role.Button; contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The description is left off the icon because the enclosing Box already exposes it, so it
        // is not announced twice. At the default 56dp the icon is 56 * 0.56 = 31.36dp. When
        // disabled, it is tinted at 38% alpha.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (enabled) fg else fg.copy(alpha = 0.38f),
            modifier = Modifier.size(unit * 0.56f),
        )
    }
}

// ── Unit rail: a vertical cluster whose button slots take a small or regular size ──

/// The little vertical cluster of unit buttons.
/// Children read the button size via [LocalUnitButton].
@Composable
private fun UnitRail(small: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Small rails use 29.dp buttons and 4.dp padding; regular ones use 36.dp and 6.dp.
    val unit = if (small) 29.dp else 36.dp
    CompositionLocalProvider(
        LocalUnitButton provides unit,
        // Content inside the rail is drawn in the onSurface ink.
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(if (small) 4.dp else 6.dp),
            content = content,
        )
    }
}

@Composable
fun PresenceLineCard(line: PresenceLine, modifier: Modifier = Modifier, width: Dp = 240.dp) {
    // The menu-style line: text and optional action row on a floating cluster.
    Column(
        modifier = modifier
            .width(width)
            .floatingGlass(RoundedCornerShape(14.dp), 8.dp)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Title (when present) in bold, followed by the text, as one string.
        val titleText = buildAnnotatedString {
            // A null title leaves the text alone; title "Door" with text "open" gives "Door:
            // open", with "Door: " in bold.
            line.title?.let {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append("$it: ")
                // Without pop the bold span would also cover the text that follows.
                pop()
            }
            append(line.text)
        }
        Text(
            titleText,
            fontSize = 13.5.sp,
            letterSpacing = 0.sp,
            lineHeight = 18.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 4,
        )
        // With no actions the Row is skipped, so no empty row or extra 8.dp gap follows the text.
        if (line.actions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in line.actions.indices) {
                    // Only the first action gets the Primary style and every later one is
                    // Secondary, so the order of actions sets which one stands out.
                    val (label, go) = line.actions[i]
                    PillButton(
                        label,
                        go,
                        kind = if (i == 0) ButtonKind.Primary else ButtonKind.Secondary,
                        size = ButtonSize.Chip,
                    )
                }
            }
        }
    }
}


/**
 * Renders [content] with [look] provided through [LocalPresenceLook], so every `presence*`
 * surface inside it picks up that look without a flag being passed down.
 */
@Composable
fun PresenceLooked(look: PresenceLook, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPresenceLook provides look) { content() }
}


/**
 * Re-provides [LocalDensity] with [scale]× the ambient density, so every size authored in raw
 * `dp` inside [content] renders `scale×` bigger — text, shapes, stroke widths, and all.
 * `scale = 1f` is the identity and leaves the density untouched.
 *
 * `sp` text already multiplies by `fontScale` internally, so it grows by `scale × fontScale`.
 */
@Composable
fun PresenceScaled(scale: Float, content: @Composable () -> Unit) {
    val ambient = LocalDensity.current
    // This is an exact float match, so any other value, even a near-1 result of arithmetic,
    // installs a new Density.
    if (scale == 1f) {
        content()
    } else {
        // Only density is multiplied and fontScale is carried over, so with density 2.0 and scale
        // 1.5 each dp becomes 3 px and 10.dp draws 30 px.
        CompositionLocalProvider(
            LocalDensity provides Density(ambient.density * scale, ambient.fontScale),
            content = content
        )
    }
}

/** Face-side size for the comm-row platforms: 136.dp from Medium window width up, 104.dp below. */
@Composable
fun commFaceSide(): Dp = if (windowClass().width >= WindowWidth.Medium) 136.dp else 104.dp


/**
 * Lays one assistant out as a *presence*: the same face and controls, arranged according to the
 * given [PresenceLayout].
 *
 * [small] only matters for the Comm face, which then shrinks to 64 dp and drops its actions.
 * Unused on Face/Radio/Pill.
 */
@Composable
fun PresenceArrangement(
    layout: PresenceLayout,
    presence: Presence,
    name: String,
    avatar: String?,
    onTap: () -> Unit,
    onHold: () -> Unit,
    tapLabel: String,
    holdLabel: String,
    faceLabel: String,
    modifier: Modifier = Modifier,
    vertical: Boolean = false,
    small: Boolean = false,
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    outfit: Outfit? = Outfit.None,
    // the Comm photo's side (Comm only)
    commSide: Dp = commFaceSide(),
    // prefixes the name to the Radio hint; passed on to the Comm face
    named: Boolean = false,
    // drawn beside the Face in a small floating glass circle; null draws nothing
    beside: (@Composable () -> Unit)? = null,
    // press-and-hold feedback on the face; null for none
    hold: PresenceHold? = null,
    // the Comm card's noise texture
    noise: Boolean = true,
    // passed on to the Comm face
    ringing: Boolean = false,
    // puts the controls before the face instead of after it
    buttonsBefore: Boolean = false,
    // icons laid on a corner of the face
    corner: (@Composable () -> Unit)? = null,
    // a strip drawn under the face
    line: (@Composable () -> Unit)? = null,
    // passed on to the Comm face
    hint: String? = null,
    // whether the rail beside the face shows the controls
    withButtons: Boolean = true,
    // in a call the Radio face shows what was said instead of its idle hint
    calling: Boolean = false,
    // the controls, assembled by the caller
    controls: @Composable () -> Unit,
) {
    // the controls rail beside the face
    @Composable
    fun Rail() {
        // Rail draws nothing when withButtons is false. Only the Face and Radio layouts go through
        // it.
        if (withButtons) controls()
    }

    // the face with the corner icons laid on its start or end corner
    @Composable
    fun AtCorner(start: Boolean, body: @Composable () -> Unit) {
        Box {
            body()
            if (corner != null) {
                Box(Modifier.align(if (start) Alignment.TopStart else Alignment.TopEnd)) { corner() }
            }
        }
    }

    // Each layout draws line, when given, last, under everything else.
    when (layout) {
        PresenceLayout.Face -> Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (buttonsBefore) Rail()
                // The corner icons go on the corner away from the rail: TopStart when the rail
                // follows the face, TopEnd when it comes before.
                AtCorner(!buttonsBefore) {
                    presenceArrangementFace(
                        hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback,
                        motion, visible, packId, outfit, 72.dp, 66.dp,
                    )
                }
                if (!buttonsBefore) Rail()
                // The beside slot exists only in the Face layout. It is drawn after the rail, so
                // it is always the last item in the row.
                if (beside != null) {
                    Box(
                        modifier = Modifier.floatingGlass(CircleShape, 6.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { beside() }
                }
            }
            if (line != null) line()
        }

        // the face row above a mic-and-hint pill
        PresenceLayout.Radio -> {
            Column(
                modifier,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (buttonsBefore) Rail()
                    AtCorner(!buttonsBefore) {
                        presenceArrangementFace(
                            hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback,
                            motion, visible, packId, outfit, 72.dp, 66.dp,
                        )
                    }
                    if (!buttonsBefore) Rail()
                }
                Row(
                    Modifier
                        .floatingGlass(RoundedCornerShape(16.dp), 6.dp)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The mic is decorative, since the text beside it carries the meaning, so it
                    // has no content description.
                    Icon(
                        Icons.Outlined.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    AppText(
                        buildString {
                            if (named) append("$name · ")
                            // During a call the pill shows said(presence); otherwise it shows
                            // radioHint(presence). With named set, the name and a middle dot come
                            // first.
                            append(if (calling) presence.said() else presence.radioHint())
                        },
                        size = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                    )
                }
                if (line != null) line()
            }
        }

        // compact at 64 dp without actions; otherwise at commSide with the controls as its actions
        PresenceLayout.Comm -> {
            // The Comm face is 64 dp when small and commSide otherwise, so a small presence
            // ignores commSide entirely.
            val face = if (small) 64.dp else commSide
            // The arguments are positional, so their order must follow CommPortrait's parameters.
            // Passing !small turns the actions off for the compact face, and its controls slot is
            // null there.
            CommPortrait(
                presence,
                name,
                avatar,
                face,
                onTap,
                onHold,
                modifier,
                tapLabel,
                motion,
                packId,
                playback,
                visible,
                !small,
                named,
                outfit,
                noise,
                ringing,
                buttonsBefore,
                corner,
                line,
                hint,
                if (small) null else { { controls() } },
            )
        }

        PresenceLayout.Pill -> {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = if (buttonsBefore) Alignment.End else Alignment.Start,
            ) {
                // Only the Pill layout provides LocalUnitButton, as 40 dp, so controls built
                // inside the pill read 40 dp while everywhere else they read Dp.Unspecified. The
                // content color is set here too, so the controls and the pill face default to
                // onSurface.
                CompositionLocalProvider(
                    LocalUnitButton provides 40.dp, // button size inside the pill
                    LocalContentColor provides MaterialTheme.colorScheme.onSurface,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The Pill calls controls() directly rather than going through Rail, so
                        // withButtons has no effect in this layout.
                        if (buttonsBefore) controls()
                        Box(contentAlignment = Alignment.CenterStart) {
                            // vertical only reaches floatingCorner, so it has no effect on the
                            // other layouts.
                            floatingCorner(
                                vertical = vertical,
                                tapLabel = tapLabel,
                                onTap = onTap,
                                holdLabel = holdLabel,
                                onHold = onHold,
                                faceLabel = faceLabel,
                                presence = presence,
                                name = name,
                                avatar = avatar,
                                outfit = outfit,
                                packId = packId,
                                playback = playback,
                                motion = motion,
                                visible = visible,
                                corner = corner,
                            )
                        }
                        if (!buttonsBefore) controls()
                    }
                }
                if (line != null) line()
            }
        }
    }
}

// Small tappable glass circle with the presence face; tapping opens the chat.
@Composable
fun PresenceWaiting(
    presence: Presence,
    name: String,
    avatar: String?,
    outfit: Outfit,
    onTap: () -> Unit,
) {
    val shape = CircleShape
    // floatingGlass comes before clip so its elevation drawing is not cut to the circle. clip
    // comes before clickable so the press ripple stays inside the circle.
    Box(
        modifier = Modifier
            .size(50.dp)
            .floatingGlass(shape, elevation = 6.dp)
            .clip(shape)
            .clickable(onClickLabel = "Открыть чат: $name", onClick = onTap)
            .semantics {
                contentDescription = "$name ждёт вашего ответа"
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // At 46.dp the face leaves a 2.dp ring of glass on each side of the 50.dp circle.
        PresenceFace(
            presence = presence,
            name = name,
            avatar = avatar,
            size = 46.dp,
            face = 42.dp,
            outfit = outfit,
        )
    }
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

/**
 * Карточка входящего вызова: портрет комм-устройства, нажатие на который отвечает на вызов,
 * а под ним — содержимое вызова с кнопками «ответить» и «позже».
 */
@Composable
fun PresenceIncomingCall(
    call: PresenceCall,
    presence: Presence,
    name: String,
    avatar: String?,
    onAnswer: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
    side: Dp = commFaceSide(),
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    noise: Boolean = true,
    outfit: Outfit? = Outfit.None,
    atRight: Boolean = false,
) {
    // Tap and long press both answer the call, so neither gesture on the portrait does anything
    // else here.
    CommPortrait(
        presence = presence,
        name = name,
        avatar = avatar,
        side = side,
        onTap = onAnswer,
        onHold = onAnswer,
        modifier = modifier,
        tapLabel = "Ответить на вызов",
        motion = motion,
        packId = packId,
        playback = playback,
        visible = visible,
        outfit = outfit,
        noise = noise,
        ringing = true,
        buttonsBefore = atRight,
        line = {
            PresenceIncomingCallContent(
                name = name,
                call = call,
                onAnswer = onAnswer,
                onLater = onLater,
                side = side,
            )
        },
    )
}

/** Подпись под фигурой в радио-режиме — куда жать. */
fun Presence.radioHint(): String = when {
    // Recording is checked first, so the press-and-release instruction shows even while a Sent
    // reaction is still set.
    activity == Presence.Activity.Listening || activity == Presence.Activity.Hearing ->
        "Говорите · отпустите — отправлю"
    // Sent outranks Thinking and Connecting: while that reaction is set, "Отправлено" shows
    // instead of "Думает…".
    reaction == Presence.Reaction.Sent -> "Отправлено"
    activity == Presence.Activity.Thinking || activity == Presence.Activity.Connecting -> "Думает…"
    activity == Presence.Activity.Speaking -> "Отвечает · нажмите — стоп"
    else -> "Держите, чтобы сказать"
}

/**
 * Короткая надпись состояния в 1–2 слова; когда особого внимания не требуется —
 * полный [said] строчными.
 */
private fun Presence.plate(): String = when {
    // Attention labels apply only when not busy; any busy state falls through to the lowercased
    // spoken status.
    !busy && attention == PresenceAttention.New -> "новое сообщение"
    !busy && (
        attention == PresenceAttention.Question ||
            attention == PresenceAttention.HeldMessage
    ) -> "ждёт решения"
    !busy && attention == PresenceAttention.Failure -> "ошибка в чате"
    else -> said().lowercase()
}

/**
 * Фигура на сцене в слоях снаряжения. Без [packId] слои берут [avatar].
 */
@Composable
private fun PresenceAvatarIn(
    presence: Presence,
    name: String,
    avatar: String?,
    size: Dp,
    packId: String?,
    playback: AvatarPlayback?,
    motion: Boolean,
    visible: Boolean,
    outfit: Outfit,
) {
    // When the caller passes no playback, a local one is remembered across recompositions.
    val live = playback ?: remember { AvatarPlayback() }
    val mood = presence.pose
    // «Не беспокоить» — фигура переодевается в тихий наряд.
    val quiet = Presence.Mark.DoNotDisturb in presence.marks
    // Do-not-disturb replaces the caller's outfit, and the layers animate only while both motion
    // and visible are true.
    OutfitLayers(
        outfit = if (quiet) Outfit.Quiet else outfit,
        packId = packId ?: avatar,
        size = size,
        motion = motion && visible,
    ) {
        PresenceAvatarInContent(mood, packId, quiet, name, avatar, size, live, motion, visible)
    }
}

// Drawing helpers that paint the presence outline around a portrait: the edge ring and the corner brackets.
// Relies on a helper declared elsewhere in this file:
// fun DrawScope.portraitEdgeRing(pad: Float, rect: Size, radius: Float, strokeWidth: Float, color: Color, grow: Float = 0f, effect: PathEffect? = null)
private fun DrawScope.portraitEdge(
    presence: Presence,
    accent: Color,
    ink: Color,
    pad: Float,
    radius: Float,
    dash: Float,
    over: Boolean,
    ringing: Boolean,
) {
    if (over) return
    val rect = Size(size.width - pad * 2, size.height - pad * 2)
    val radiusPx = CornerRadius(radius, radius)
    val muted = presence.marks.contains(Presence.Mark.MicOff)

    // Mute takes precedence over every activity and over ringing.
    if (muted) {
        portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), ink,
            effect = PathEffect.dashPathEffect(floatArrayOf(2.4f.dp.toPx(), 2.2f.dp.toPx())))
        return
    }

    when (presence.activity) {
        Presence.Activity.Speaking -> {
            // Concentric rings growing outward and fading.
            for (i in 1..6) {
                val drift = i * 2.5f.dp.toPx()
                // Alpha falls from 0.1 at i=1 to about 0.017 at i=6, while drift grows from 2.5dp
                // to 15dp, so outer rings are fainter.
                val a = 0.1f * (7 - i) / 6f
                portraitEdgeRing(pad, rect, radius, 3.dp.toPx(), accent.copy(alpha = a), drift)
            }
            portraitEdgeRing(pad, rect, radius, 3.dp.toPx(), accent.copy(alpha = 0.2f), 1.5f.dp.toPx())
            portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), accent)
        }
        Presence.Activity.Thinking, Presence.Activity.Connecting -> {
            // A glow track with a light traveling around the perimeter, driven by dash.
            portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), accent.copy(alpha = 0.22f))
            val perimeter = rect.width * 2 + rect.height * 2
            // Equal-length on and off intervals sum to the straight-sided perimeter, so one lit
            // segment covers 30% of it. The phase shifts that segment by dash laps, so dash going
            // 0→1 moves it about once around; rounded corners make the drawn path slightly
            // shorter.
            portraitEdgeRing(pad, rect, radius, 2.6f.dp.toPx(), accent,
                effect = PathEffect.dashPathEffect(floatArrayOf(perimeter * 0.3f, perimeter * 0.7f), -dash * perimeter))
        }
        else -> {
            // Ringing only matters here; Speaking, Thinking and Connecting ignore it.
            if (ringing || presence.activity == Presence.Activity.Listening ||
                presence.activity == Presence.Activity.Hearing
            ) {
                portraitEdgeRing(pad, rect, radius, 1.5f.dp.toPx(), accent.copy(alpha = 0.75f))
            } else {
                portraitEdgeRing(pad, rect, radius, 1.dp.toPx(), ink.copy(alpha = 0.3f))
            }
        }
    }
}

/** Corner brackets: a quarter arc at each corner, with a soft halo when hot. */
private fun DrawScope.portraitBrackets(frameRadius: Float, color: Color, hot: Boolean) {
    val arm = frameRadius + 8.dp.toPx()
    // A negative inset places each bracket 3dp outside the canvas edges.
    val inset = -3.dp.toPx()
    val stroke = 2.dp.toPx()
    val corners = listOf(
        Triple(Offset(inset, inset), 180f, Offset(0f, 0f)),
        Triple(Offset(size.width - inset - arm * 2, inset), 270f, Offset(0f, 0f)),
        Triple(Offset(size.width - inset - arm * 2, size.height - inset - arm * 2), 0f, Offset(0f, 0f)),
        Triple(Offset(inset, size.height - inset - arm * 2), 90f, Offset(0f, 0f)),
    )
    corners.forEach { (topLeft, start, _) ->
        val box = Size(arm * 2 - stroke, arm * 2 - stroke)
        val origin = Offset(topLeft.x + stroke / 2, topLeft.y + stroke / 2)
        if (hot) {
            // A soft halo under the bright corner.
            for (g in 1..3) {
                // Halo alpha 0.16, 0.08, ≈0.053, with widths stroke plus 3, 6 and 9dp.
                drawArc(color.copy(alpha = 0.16f / g), start, 90f, false, origin, box,
                    style = Stroke(stroke + g * 3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
        drawArc(color, start, 90f, false, origin, box, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

/**
 * Falling snow: deterministic particles on a grid of 3dp cells, seeded by [amount] (0..1),
 * which sets both how many cells hold a particle and how opaque they are.
 */
private fun DrawScope.snow(amount: Float, opening: Boolean = true) {
    val cell = 3.dp.toPx()
    // The seed comes from the amount, so the same amount redraws the same pattern on every frame:
    // 0.5 gives seed 500. Amounts closer than 0.001 share a seed.
    val rnd = kotlin.random.Random((amount * 1000).toInt())
    var y = 0f
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            // Each cell is filled with probability amount. A hit takes a second random draw for
            // alpha, so the order of draws must stay fixed to keep the pattern stable.
            if (rnd.nextFloat() < amount) {
                drawRect(
                    color = Color.White.copy(alpha = rnd.nextFloat() * amount),
                    topLeft = Offset(x, y),
                    size = Size(cell, cell),
                )
            }
            x += cell
        }
        y += cell
    }
    // Near whiteout while opening: a dark wash over the whole area, growing in
    // from amount 0.75 to full at 1.
    if (opening && amount > 0.75f) {
        // At amount 0.875 the wash alpha is (0.875 - 0.75) * 4 = 0.5.
        drawRect(
            color = Color(0xFF0B0E14).copy(alpha = (amount - 0.75f) * 4f),
            topLeft = Offset.Zero, size = size,
        )
    }
}

/** The comm portrait's button rail, shown only when there are buttons and [over] is false. */
@Composable
private fun commPortraitRail(
    faceRail: @Composable (ColumnScope.() -> Unit)?,
    over: Boolean,
    small: Boolean,
) {
    if (faceRail != null && !over) {
        UnitRail(small, faceRail)
    }
}

// ── Presence arrangement ──
/**
 * One face plate: a circular click target carrying the tap and hold actions and the
 * face label, with the presence face drawn over it.
 */
@Composable
private fun presenceArrangementFace(
    hold: PresenceHold?,
    tapLabel: String,
    onTap: () -> Unit,
    reconnectLabel: String,
    onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    assistantName: String,
    assistantAvatar: String?,
    skin: AvatarPlayback?,
    motion: Boolean,
    visible: Boolean,
    portraitPack: String?,
    outfit: Outfit?,
    faceSide: Dp,
    faceContent: Dp,
) {
    // The click plate is 2dp wider than the face it carries.
    val plateGuard = 2.dp
    Box(
        modifier = Modifier.size(faceSide + plateGuard),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the label, so the semantics block is rebuilt only when the label changes.
        val labels = remember(faceLabel) {
            val label: SemanticsPropertyReceiver.() -> Unit = { contentDescription = faceLabel }
            label
        }
        // The clip comes before the hold and click modifiers, so their drawing stays inside the
        // circle.
        val plateClicks = Modifier.matchParentSize().clip(CircleShape).presenceHold(hold)
            .then(
                // Without a hold, the long click runs the hold action here.
                if (hold != null)
                    Modifier.combinedClickable(
                        onClickLabel = tapLabel,
                        onClick = onTap,
                    )
                else
                    Modifier.combinedClickable(
                        onClickLabel = tapLabel,
                        onLongClickLabel = reconnectLabel, onLongClick = onHold,
                        onClick = onTap,
                    ),
            )
        // The click box comes first so the face draws above it, while the box still carries the
        // clicks and the label.
        Box(modifier = plateClicks.semantics(properties = labels))
        PresenceFace(
            presence, assistantName, assistantAvatar,
            size = faceSide, face = faceContent,
            playback = skin, motion = motion, visible = visible,
            packId = portraitPack, outfit = outfit,
        )
    }
}

/** The button rail hosting [controls], shown unless the presence has ended. */
@Composable
private fun presenceArrangementRail(
    anchored: Boolean,
    presence: Presence,
    controls: @Composable () -> Unit,
) {
    if (anchored && presence.activity != Presence.Activity.Ended) {
        UnitRail(small = false) {
            controls()
        }
    }
}

/** A small corner mark placed over a body. [start] puts it on the top-left corner,
 *  otherwise on the top-right. A null [corner] shows the body alone. */
@Composable
private fun AtCorner(
    corner: @Composable (() -> Unit)?,
    start: Boolean,
    body: @Composable () -> Unit,
) {
    // Without a mark there is no top padding, so the body keeps its own size.
    if (corner == null) {
        body()
        return
    }
    // Top room for the mark, which is lifted up by its offset.
    Box(modifier = Modifier.padding(top = 14.dp)) {
        body()
        // Drawn after the body so the mark sits on top of it. The 14dp upward lift equals the top
        // padding, so the mark stays inside the Box.
        Box(
            modifier = Modifier
                .align(if (start) Alignment.TopStart else Alignment.TopEnd)
                .offset(x = if (start) (-10).dp else 10.dp, y = (-14).dp),
        ) { corner() }
    }
}

/** One stroke around a rounded rect inset by [pad], in the given [color]. [grow] widens the
 *  outline outward (also growing the corner radius), and [effect] is applied to the stroke. */
private fun DrawScope.portraitEdgeRing(
    pad: Float, rect: Size, radius: Float, width: Float,
    color: Color,
    grow: Float = 0f,
    effect: PathEffect? = null,
) {
    // Strokes are centred on the path, so insetting by half the width keeps the outer edge at pad.
    // With pad 4, width 2, rect 100x100 and no grow, the rect is drawn at (5,5) sized 98x98, and
    // the outer edge spans 4 to 104.
    drawRoundRect(
        color = color,
        topLeft = Offset(pad + width / 2f - grow, pad + width / 2f - grow),
        size = Size(rect.width - width + 2f * grow, rect.height - width + 2f * grow),
        cornerRadius = CornerRadius(radius + grow, radius + grow),
        style = Stroke(
            width = width,
            pathEffect = effect,
        ),
    )
}

/** The accessibility description of a comm portrait — who it names and what it's showing. */
private fun commPortraitSemantics(
    name: String,
    presence: Presence,
    semantics: SemanticsPropertyReceiver,
) {
    // The name and the presence are kept in separate properties so they are announced as label and
    // state.
    semantics.contentDescription = name
    semantics.stateDescription = presence.said()
}

/**
 * Draws the portrait content, then a faint raster, the scanline sweep,
 * a vignette and, on top, the ringing noise or any remaining static.
 */
private fun ContentDrawScope.drawPortraitBackdrop(
    dark: Boolean, over: Boolean, motion: Boolean, ringing: Boolean,
    loud: Boolean, static: Animatable<Float, *>,
    sweep: androidx.compose.runtime.State<Float>,
    breath: androidx.compose.runtime.State<Float>,
) {
    // Content is drawn first so the raster, sweep, vignette and noise all layer over it.
    drawContent()
    // Faint horizontal raster every 3dp.
    val gStep = 3.dp.toPx()
    val gInk = if (dark) androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.17f)
               else androidx.compose.ui.graphics.Color(0xFF141846).copy(alpha = 0.06f)
    var gy = 0f
    while (gy < size.height) {
        // Stroke width is one pixel, not dp, so the raster stays a hairline at any density.
        drawLine(gInk, androidx.compose.ui.geometry.Offset(0f, gy),
            androidx.compose.ui.geometry.Offset(size.width, gy), 1f)
        gy += gStep
    }
    if (!over && motion) {
        // One soft scanline band moving down the portrait.
        val band = size.height * 0.26f
        // At sweep 0 the band sits fully above the portrait (top = -band), and at sweep 1 it sits
        // fully below (top = height), so it enters and leaves without a visible edge.
        val top = sweep.value * (size.height + band) - band
        drawRect(
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                0f to androidx.compose.ui.graphics.Color.Transparent,
                0.7f to androidx.compose.ui.graphics.Color.White.copy(alpha = if (dark) 0.06f else 0.10f),
                0.94f to androidx.compose.ui.graphics.Color.White.copy(alpha = if (dark) 0.22f else 0.30f),
                1f to androidx.compose.ui.graphics.Color.Transparent,
                startY = top, endY = top + band,
            ),
            topLeft = androidx.compose.ui.geometry.Offset(0f, top),
            size = androidx.compose.ui.geometry.Size(size.width, band),
        )
    }
    // Radial vignette toward the edges.
    drawRect(brush = androidx.compose.ui.graphics.Brush.radialGradient(
        0.62f to androidx.compose.ui.graphics.Color.Transparent,
        1f to if (dark) androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f)
              else androidx.compose.ui.graphics.Color(0xFF0C1030).copy(alpha = 0.16f),
        center = center, radius = size.minDimension * 0.75f,
    ))
    // Ringing: noise plus three bright horizontal slabs; otherwise the
    // fading static, if any is left.
    if (ringing) {
        // Noise follows the breathing value only when loud, otherwise it holds at a fixed 0.5.
        snow(if (loud) breath.value else 0.5f, false)
        val slabs = listOf(0.31f to 2f, 0.55f to 1f, 0.74f to 3f)
        // Each slab's alpha is picked by matching its exact position literal, so moving a slab
        // here also needs the alpha test changed, or it falls to 0.35.
        slabs.forEachIndexed { _, (f, h) ->
            drawRect(
                color = androidx.compose.ui.graphics.Color.White.copy(alpha = if (f == 0.55f) 0.6f else if (f == 0.31f) 0.75f else 0.35f),
                topLeft = androidx.compose.ui.geometry.Offset(0f, size.height * f),
                size = androidx.compose.ui.geometry.Size(size.width, h.dp.toPx()),
            )
        }
    } else if (static.value > 0f) {
        snow(static.value)
    }
}

/** Short bright line across the middle of the portrait. */
private fun DrawScope.drawMidline() {
    val h = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f)
    drawLine(h, androidx.compose.ui.geometry.Offset(size.width * 0.3f, size.height / 2),
        androidx.compose.ui.geometry.Offset(size.width * 0.7f, size.height / 2),
        strokeWidth = 2.dp.toPx())
}

/** Portrait frame edge, then the corner brackets, dimmed when over or muted. */
private fun DrawScope.drawPortraitEdgeAndBrackets(
    presence: Presence, scheme: androidx.compose.material3.ColorScheme,
    tokens: com.zenmerex.app.ui.theme.AppTokens?, pad: androidx.compose.ui.unit.Dp,
    radius: androidx.compose.ui.unit.Dp, over: Boolean, ringing: Boolean,
    dash: androidx.compose.runtime.State<Float>,
) {
    // Without tokens, colours fall back to the material scheme.
    portraitEdge(presence, scheme.primary, tokens?.text50 ?: scheme.onSurfaceVariant,
        pad.toPx(), radius.toPx(), dash.value, over, ringing)
    portraitBrackets((radius + pad).toPx(),
        when {
            // Being over and having the mic off give the same dimmed bracket colour, and over is
            // checked first.
            over -> (tokens?.text ?: scheme.onSurface).copy(alpha = 0.26f)
            Presence.Mark.MicOff in presence.marks -> (tokens?.text ?: scheme.onSurface).copy(alpha = 0.26f)
            else -> scheme.primary
        }, ringing)
}

private fun SemanticsPropertyReceiver.unitButtonSemantics(description: String) {
    contentDescription = description
}


// Composable content of the presence arrangement: a glass box that lays out
// the face and the controls in a column when vertical, otherwise in a row.
@Composable
private fun PresenceArrangementController(
    vertical: Boolean,
    controls: @Composable () -> Unit,
    hold: PresenceHold,
    tapLabel: String, onTap: () -> Unit,
    holdLabel: String, onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    name: String,
    avatar: String,
    playback: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    packId: String,
    outfit: Outfit,
) {
    // The glass shape wraps whichever layout is chosen; the inner 5 dp padding keeps content off
    // its 32 dp corners.
    Box(
        modifier = Modifier
            .floatingGlass(shape = RoundedCornerShape(32.dp)),
    ) {
        if (vertical) {
            // Portrait: face on top, controls stacked underneath.
            Column(
                modifier = Modifier.padding(5.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The face is 50 by 40 dp in both orientations, so vertical changes only
                // placement, not face size.
                presenceArrangementFace(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback, motion, visible, packId, outfit, 50.dp, 40.dp)
                // Controls follow the face: below it here, to its right in the row.
                controls()
            }
        } else {
            // Landscape: face and controls in a single row, centered vertically.
            Row(
                modifier = Modifier.padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same arguments as the vertical branch; keep both calls in step.
                presenceArrangementFace(hold, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback, motion, visible, packId, outfit, 50.dp, 40.dp)
                controls()
            }
        }
    }
}

/**
 * Body of the arrangement: the controls and face, anchored at the corner. The corner
 * goes first unless the layout is vertical with the buttons placed after.
 */
@Composable
private fun PresenceArrangementBody(
    vertical: Boolean,
    buttonsBefore: Boolean,
    controls: @Composable () -> Unit,
    hold: PresenceHold,
    tapLabel: String,
    onTap: () -> Unit,
    holdLabel: String,
    onHold: () -> Unit,
    faceLabel: String,
    presence: Presence,
    name: String,
    avatar: String,
    playback: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
    packId: String,
    outfit: Outfit,
    corner: @Composable () -> Unit,
) = AtCorner(
    corner = corner,
    start = !vertical || buttonsBefore,
) {
    // Arguments are passed by position, so their order must match the parameters of
    // PresenceArrangementControls. Several neighbours share a type (the String labels, the tap and
    // hold lambdas), so a swap would still compile.
    PresenceArrangementController(
        vertical ,
        controls,
        hold,
        tapLabel,
        onTap,
        holdLabel,
        onHold,
        faceLabel,
        presence,
        name,
        avatar,
        playback,
        motion,
        visible,
        packId,
        outfit,
    )
}

private fun Modifier.presenceWaitingSemantics(name: String): Modifier =
    semantics { contentDescription = "$name ждёт" }

/**
 * Ring around the face: primary for the live one, a dimmed text colour for
 * the others; the live ring is 2 dp wide, the idle one 1 dp. The content is
 * drawn on top of the ring.
 */
private fun ContentDrawScope.RoundFrameDraw(
    live: Boolean,
    scheme: androidx.compose.material3.ColorScheme,
    tokens: com.zenmerex.app.ui.theme.AppTokens?,
) {
    // With the default radius (half the smaller side) and centre, the stroke straddles the bounds
    // edge, so half its width falls outside: 1 dp of the 2 dp live ring, 0.5 dp of the idle one.
    drawCircle(
        color =
            if (live) scheme.primary
            else (tokens?.text50 ?: scheme.onSurfaceVariant).copy(alpha = 0.30f),
        style = Stroke(if (live) 2.dp.toPx() else 1.dp.toPx()),
    )
    drawContent()
}

/**
 * The card is always 104 dp wider than the face side, so a 56 dp side gives a 160 dp card.
 */
@Composable
private fun PresenceIncomingCallContent(
    name: String,
    call: PresenceCall,
    onAnswer: () -> Unit,
    onLater: () -> Unit,
    side: Dp,
) = PresenceLineCard(
    PresenceLine(
        title = name,
        text = call.reason,
        actions =
            listOf(
                "Ответить" to onAnswer,
                "Позже" to onLater,
            ),
    ),
    width = side + 104.dp,
)

/**
 * Any non-null packId both styles the portrait and turns on reduced effects; a null packId gives
 * full effects and no style.
 */
@Composable
private fun PresenceAvatarInContent(
    pose: Pose,
    packId: String?,
    quiet: Boolean,
    name: String,
    avatar: String?,
    size: Dp,
    timeline: AvatarPlayback,
    motion: Boolean,
    visible: Boolean,
) = AnimatedAvatarPortrait(
    name = name,
    original = avatar,
    size = size,
    playback = timeline,
    automatic = pose.mood,
    enabled = packId != null,
    motion = motion,
    visible = visible,
    // Dims the face when it is quiet.
    modifier = Modifier.quieted(quiet),
    packId = packId,
    automaticExtra = pose.extra,
)

private fun Modifier.presenceArrangementSemantics(faceLabel: String): Modifier =
    semantics { contentDescription = faceLabel }

/**
 * Content of the rail column: just the controls.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.PresenceArrangementRailContent(
    controls: @Composable () -> Unit,
) = controls()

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
    val pulse = rememberInfiniteTransition().animateFloat(
        initialValue = 0.72f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(animation = tween(420), repeatMode = RepeatMode.Reverse),
    )
    // Fades a burst held by ringing once ringing stops. It skips the ended case so it does not cut
    // short the 260 ms ended flash.
    LaunchedEffect(ringing) { if (!ringing && burst.value > 0.0f && !ended) burst.animateTo(0.0f, tween(360, easing = LinearEasing)) }
    // Loops 0 to 1 every 4 s and jumps back to 0, so the drawing that reads it must look the same
    // at 0 and 1.
    val weave = rememberInfiniteTransition().animateFloat(
        initialValue = 0.0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(4000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
    )
    // Same looping ramp as weave but faster, one turn per 1.2 s.
    val arcTurn = rememberInfiniteTransition().animateFloat(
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
            if (buttonsBefore) commPortraitRail(buttons, ended, packed)
            Box(modifier = Modifier.size(side).floatingGlass(shell), contentAlignment = Alignment.TopStart) {
                // Clicks and semantics sit inside the padding, so the glass frame band around the
                // portrait does not respond to taps.
                Box(modifier = Modifier.padding(pad).fillMaxSize().clip(glass).background(studio).background(Brush.radialGradient(listOf(studioGlow, Color.Transparent))).combinedClickable(onClickLabel = tapLabel, onLongClick = onHold, onClick = onTap).semantics { commPortraitSemantics(name, presence, this) }.drawWithContent { drawPortraitBackdrop(dark, ended, motion, ringing, flourish, burst, weave, pulse) }, contentAlignment = Alignment.Center) {
                    if (ended) {
                        Box(modifier = Modifier.matchParentSize().background(Color(4278915110)).drawWithContent { drawMidline() })
                    } else {
                        // The avatar is drawn 24% larger than the inner area and nudged 7% down,
                        // then clipped by the glass. With a 80 dp inner area: bloom 99.2 dp,
                        // offset 5.6 dp.
                        val bloom = (side - pad * 2) * 1.24f
                        Box(modifier = Modifier.requiredSize(bloom).offset(y = (side - pad * 2) * 0.07f), contentAlignment = Alignment.TopStart) {
                            PresenceAvatarIn(presence, name, avatar, bloom, packId, playback, motion, visible, outfit ?: Outfit.None)
                        }
                    }
                }
                Box(modifier = Modifier.matchParentSize().drawWithContent { drawPortraitEdgeAndBrackets(presence, c, t, pad, radius, ended, ringing, arcTurn) })
                // Badge size is 17% of side, held between 18 and 23 dp. Side 100 dp gives 17 dp,
                // raised to 18 dp.
                if (!ended && !ringing) PresenceBadges(presence, (side * 0.17f).coerceIn(18.dp, 23.dp), false)
                corner?.let { slot -> Box(modifier = Modifier.align(if (buttonsBefore) Alignment.TopStart else Alignment.TopEnd).offset(x = if (buttonsBefore) (-14).dp else 14.dp, y = (-14).dp), contentAlignment = Alignment.TopStart) { slot() } }
            }
            if (!buttonsBefore) commPortraitRail(buttons, ended, packed)
            if (hint != null && !buttonsBefore && !ended) PresenceSay(hint, Modifier.padding(top = side * 0.18f))
        }
        // A ringing call always shows the name, even when named is false.
        if (plate) PortraitCaption(presence, name, named || ringing, ended, ringing, side)
        line?.invoke()
    }
}

/** The pill's face: the tappable presence face, with the [corner] icons on its start corner unless [vertical]. */
@Composable
private fun floatingCorner(
    vertical: Boolean, tapLabel: String, onTap: () -> Unit, holdLabel: String, onHold: () -> Unit, faceLabel: String,
    presence: Presence, name: String, avatar: String?, outfit: Outfit?, packId: String?, playback: AvatarPlayback?,
    motion: Boolean, visible: Boolean, corner: (@Composable () -> Unit)?,
) = AtCorner(corner, !vertical) {
    presenceArrangementFace(null, tapLabel, onTap, holdLabel, onHold, faceLabel, presence, name, avatar, playback, motion, visible, packId, outfit, 50.dp, 40.dp)
}
