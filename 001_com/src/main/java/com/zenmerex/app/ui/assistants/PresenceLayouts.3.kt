package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.floatingGlass
import com.zenmerex.app.ui.theme.LocalAppTokens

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

/**
 * Fixed bar patterns, not live audio levels. The meter changes only when the state picks a
 * different list.
 */
private val LEVEL_VOICE = listOf(35, 78, 52, 95, 42, 66)
private val LEVEL_YOU = listOf(30, 46, 28, 50, 34, 24)
private val LEVEL_FLAT = listOf(14, 14, 14, 14)

/**
 * The comparison with true also treats a null subSavePark as false. A null doze drops the
 * countdown suffix, and label wins over status.
 */
private fun Presence.plate(): String = when {
    subSavePark == true ->
        if (doze == null) "Сплю уровнем ниже" else "Сплю уровнем ниже · $doze до подъёма"
    label != null -> label
    else -> status
}
