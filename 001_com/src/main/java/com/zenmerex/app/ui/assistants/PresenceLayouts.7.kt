package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.floatingGlass

// the size of a control button; the Pill layout provides its own
private val LocalUnitButton: ProvidableCompositionLocal<Dp> = compositionLocalOf { Dp.Unspecified }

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
                    AvatarStage(
                        image = avatar,
                        sprites = packId,
                        playback = playback,
                        motion = motion,
                        press = hold,
                        streaming = visible && hold?.active != true,
                        outfit = outfit,
                        listening = visible && hold?.active == true,
                        accessibilityLabel = faceLabel,
                        modifier = Modifier
                            .avatarSize(LG)
                            .clip(CircleShape)
                            .assistMic(),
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
                        AvatarStage(
                            image = avatar,
                            sprites = packId,
                            playback = playback,
                            motion = motion,
                            press = hold,
                            streaming = visible && hold?.active != true,
                            outfit = outfit,
                            listening = visible && hold?.active == true,
                            accessibilityLabel = faceLabel,
                            modifier = Modifier
                                .avatarSize(LG)
                                .clip(CircleShape)
                                .assistMic(),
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
                            append(if (calling) said(presence) else radioHint(presence))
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
                                avatar = avatar,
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
