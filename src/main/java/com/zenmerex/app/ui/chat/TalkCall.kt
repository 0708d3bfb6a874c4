package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.floatingGlass
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.theme.LocalAppTokens
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The colour of declining and ending. */
val Danger: Color get() = Hue.Red.deep

/** A session's own colours in a call: [badge] rings its portrait. */
class SessionColors(val badge: Color)

/** The colours of [sessionId]'s call; each session keeps the same hue. */
@Composable
fun sessionColors(sessionId: String): SessionColors {
    val hues = Hue.entries - Hue.Accent - Hue.Grey
    return SessionColors(hues[Math.floorMod(sessionId.hashCode(), hues.size)].color())
}

/** The tint behind a portrait: [picked] or the session's badge, paler when [dim]. */
fun hand(colors: SessionColors, picked: Color?, dim: Boolean): Color =
    (picked ?: colors.badge).copy(alpha = if (dim) 0.12f else 0.24f)

/** The chat's colours as the call card uses them. */
object ChatTheme {
    class Colors(val textOnBubble: Color)

    val colors: Colors
        @Composable get() = Colors(
            LocalAppTokens.current?.bubbleText?.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.onSurface,
        )
}

/**
 * A floating card that announces something, such as a call, in the floating unit's [layout]; it
 * narrows when the unit stands upright and keeps to the side the unit stands at.
 */
@Composable
fun Announce(
    modifier: Modifier,
    layout: PresenceLayout,
    vertical: Boolean,
    atRight: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .widthIn(max = if (vertical) 300.dp else 380.dp)
            .floatingGlass(RoundedCornerShape(if (layout == PresenceLayout.Pill) 40.dp else 20.dp), 8.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = if (atRight) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A round portrait of [data] in a [ring] on [tint], [keep] across; a tap runs [onClick], [hint] tells it. */
@Composable
fun portraitFrame(data: String?, ring: Color, tint: Color, keep: Dp, hint: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(keep)
            .clip(CircleShape)
            .background(tint)
            .border(2.dp, ring, CircleShape)
            .tapClickable(onClickLabel = hint, onClick = onClick)
            .semantics { contentDescription = hint },
        contentAlignment = Alignment.Center,
    ) {
        AssistantAvatar("", data, keep - 8.dp)
    }
}

/** When a call came, as the clock showed it. */
@Composable
fun CallTime(at: Long, color: Color) {
    AppText(CLOCK.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())), color = color, fontSize = 12.sp)
}

private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

/** The round buttons of a call card, by icon name, with what each says. */
private val ROUND_ICONS = mapOf(
    "phone" to (Icons.Outlined.Phone to "Отклонить"),
    "arrowUp" to (Icons.Outlined.ArrowUpward to "Ответить"),
)

/** A round [color] button of a call card showing [icon], one of the names in [ROUND_ICONS]. */
@Composable
fun RoundAction(icon: String, color: Color, onClick: () -> Unit) {
    val (glyph, says) = ROUND_ICONS.getValue(icon)
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(color).tapClickable(onClickLabel = says, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(glyph, says, Modifier.size(22.dp), tint = Color.White)
    }
}
