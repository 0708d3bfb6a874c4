package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantPreview
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.people.listTime
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Three corners are 18dp and the bottom-start corner is 6dp. This gives the bubble a tail on the
 * side nearest the avatar.
 */
private val BUBBLE = RoundedCornerShape(18.dp, 18.dp, 18.dp, 6.dp)

/**
 * The assistant's cover — portrait, name, role, the host it lives on, and its
 * latest line.
 */
@Composable
private fun AssistantHeroContent(
    card: Color,
    glow: Color,
    dark: Boolean,
    onEdit: (() -> Unit)?,
    assistant: Assistants.Assistant,
    host: String?,
    online: Boolean,
    last: State<AssistantPreview?>,
    speaks: Boolean,
    session: SessionInfo,
) {
    // The glow is painted behind all hero content. It fills whatever size the Box measures,
    // including the preview bubble when one is shown.
    Box(modifier = Modifier.drawBehind { drawHeroGlow(card, glow, dark, this) }) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(assistant.name, assistant.avatar, size = 88.dp)
                Spacer(Modifier.width(14.dp))
                // When an edit button is present, reserve 40dp at the end so the name and role
                // wrap or ellipsize before they run under the button. That button sits at the
                // top-end corner of the outer Box, over this column.
                Column(modifier = Modifier.weight(1f).padding(end = if (onEdit != null) 40.dp else 0.dp)) {
                    AppText(
                        text = assistant.name,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontSize = 27.sp, letterSpacing = (-0.5).sp, lineHeight = 32.sp,
                        ),
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The role pill appears only when a role is set.
                    assistant.role?.let { role ->
                        Row(
                            modifier = Modifier.padding(top = 5.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(card.copy(alpha = 0.72f))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Badge, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            AppText(role, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // With no host, the whole status row is dropped, including the online dot.
                    if (host != null) {
                        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).clip(CircleShape).background(
                                if (online) LocalExtraColors.current.success else MaterialTheme.colorScheme.outline,
                            ))
                            Spacer(Modifier.width(6.dp))
                            // When offline, a suffix is appended to the visible host text. The
                            // spoken status comes from describeHostStatus, and mergeDescendants is
                            // false.
                            AppText(
                                host + if (online) "" else " · не в сети",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = quietStyle(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.semantics(mergeDescendants = false) {
                                    describeHostStatus(online, host, this)
                                },
                            )
                        }
                    }
                }
            }

            // The latest line, in a bubble under the identity. Hidden until there is a line to show.
            last.value?.let { preview ->
                Column(
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 300.dp)
                        .clip(BUBBLE).background(card).padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The text is capped at four lines so a long reply cannot stretch the hero.
                    AppText(
                        text = preview.text,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 20.sp),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (speaks) Icon(
                            Icons.AutoMirrored.Outlined.VolumeUp, "Читает ответы вслух",
                            Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary,
                        )
                        // The weighted spacer keeps the time at the end whether or not the speaker
                        // icon is shown.
                        Spacer(Modifier.weight(1f))
                        // A preview time of zero or below counts as unset. In that case the
                        // session's last activity time is shown instead, so the bubble always
                        // carries a time.
                        AppText(
                            listTime(preview.at.takeIf { it > 0L } ?: session.lastActivityAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // Edit sits on the card corner.
        if (onEdit != null) {
            // This is declared after the Column, so it draws on top of the content. It is aligned
            // to the outer Box, not the padded column, so it sits in the card corner.
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                CircleButton(
                    icon = Icons.Outlined.Edit,
                    description = "Основное: имя, роль, аватар",
                    onClick = onEdit,
                )
            }
        }
    }
}
