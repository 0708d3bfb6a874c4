package com.zenmerex.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.emoji.rememberEmojiCatalog
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.people.PersonAvatar
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.LocalAppTokens
import java.time.Instant
import java.time.ZoneId
import org.jetbrains.skia.Image as SkiaImage

// The bundled app icon, or null when the resource can't be loaded or decoded.
private val appIcon: ImageBitmap? by lazy {
    // The `!!` turns a missing resource into an exception, so it ends as null just like a decode
    // failure. Being lazy, a failed load is not retried later.
    runCatching {
        val bytes = CornerPopups::class.java.getResourceAsStream("/zenmerex.png")!!
            .use { it.readBytes() }
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()
}

/** Applies the user's theme, colors and text scale from [prefs] to the corner window content. */
@Composable
fun CornerThemed(prefs: AppPrefs, content: @Composable () -> Unit) {
    // Re-read the prefs whenever their version changes; the text scale multiplies the font scale.
    val version by prefs.version.collectAsState()
    val mode = remember(version) { prefs.themeMode }
    val choice = remember(version) { prefs.themeChoice() }
    val scale = remember(version) { prefs.textScale }
    val density = LocalDensity.current
    // Only the font scale changes, so sp text grows while dp sizes stay put: a font scale of 1.0
    // with a text scale of 1.25 gives 1.25.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * scale)) {
        ZenmeRexTheme(mode, false, choice) {
            // Provided inside the theme so everything in `content` sees the Russian strings.
            CompositionLocalProvider(LocalLocalization provides RussianLocalization) {
                content()
            }
        }
    }
}

/** HH:mm in the system zone. */
fun cornerTime(at: Long): String {
    // Seconds are dropped, and the zone is read on each call, so a zone change shows on the next
    // recomposition.
    val time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalTime()
    // 9:05 gives "09:05".
    return "%02d:%02d".format(time.hour, time.minute)
}

/**
 * A single notice card: avatar, title with a "+N" badge for merged notices, time, text and,
 * for requests, accept/decline buttons; a close button sits in the top end corner.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CornerNoticeCard(
    n: CornerNotice,
    shape: Shape,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onAnswer: (Boolean) -> Unit,
    onHover: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tokens may be absent; each color then falls back to the Material color scheme.
    val tokens = LocalAppTokens.current
    // The card is clickable as a whole, but the close box below has its own clickable, so a tap
    // there closes without opening. Enter and Exit are passed to the caller.
    Surface(
        modifier = modifier
            .semantics { contentDescription = "Уведомление: ${n.title}: ${n.text}" }
            .onPointerEvent(PointerEventType.Enter) { onHover(true) }
            .onPointerEvent(PointerEventType.Exit) { onHover(false) }
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onOpen),
        shape = shape,
        color = tokens?.card1 ?: MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 0.dp,
    ) {
        // A Box lets the close button overlay the top end of the content row.
        Box {
            Row(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
                CornerFace(n)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This row takes the width left over, which keeps the time pinned at the
                        // end.
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            // With fill = false a short title keeps its own width, so the badge
                            // sits right after it. A long title shrinks and ends in an ellipsis
                            // before the badge is pushed out.
                            AppText(
                                emojiText(n.title),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            // Merged notices show how many more arrived.
                            val extra = if (n.count > 1) "+${n.count - 1}" else null
                            // A count of 3 gives "+2"; a count of 1 or less gives no badge.
                            if (extra != null) {
                                Spacer(Modifier.width(6.dp))
                                AppText(
                                    extra,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = tokens?.onAccent ?: MaterialTheme.colorScheme.onPrimary,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(tokens?.accent ?: MaterialTheme.colorScheme.primary)
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        AppText(
                            cornerTime(n.at),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                        // Room for the close button.
                        Spacer(Modifier.size(28.dp))
                    }
                    // Request cards cap the text at two lines. Other cards take the limit from
                    // CornerLayout.lines.
                    AppText(
                        emojiText(n.text),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = if (n.buttons) 2 else CornerLayout.lines(n.text),
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    if (n.buttons) {
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A null requestId counts as not "peer:", so the accept button gets
                            // the non-peer label.
                            val peer = n.requestId?.startsWith("peer:") ?: false
                            Button(
                                onClick = { onAnswer(true) },
                                modifier = Modifier.heightIn(min = 34.dp),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                            ) {
                                AppText(
                                    if (peer) "Принять" else "Разрешить",
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                            Button(
                                onClick = { onAnswer(false) },
                                modifier = Modifier.heightIn(min = 34.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tokens?.field ?: MaterialTheme.colorScheme.surfaceContainerHighest,
                                    contentColor = MaterialTheme.colorScheme.onSurface,
                                ),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                            ) {
                                AppText(
                                    "Отклонить",
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }
            // The touch target is 44dp around a 16dp icon. Only 28dp of it is reserved in the
            // title row, so the rest overlaps the card's end padding.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .semantics { contentDescription = "Закрыть" },
                contentAlignment = Alignment.Center,
            ) {
                // No description here, since the enclosing box already carries "Закрыть" for
                // accessibility.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Applies the emoji font to emoji runs in [text]. */
@Composable
fun emojiText(text: String): AnnotatedString {
    val catalog = rememberEmojiCatalog()
    // The catalog is part of the key, so the styling is rebuilt whenever rememberEmojiCatalog
    // returns a different value.
    return remember(text, catalog) { AnnotatedString(text).withEmojiFont() }
}

/**
 * The round avatar to the left of a notice: the person's avatar when the notice has a person,
 * the assistant's avatar for assistant notices, and the app icon otherwise. If the icon can't be
 * loaded, an empty box of the same size keeps the layout.
 */
@Composable
private fun CornerFace(n: CornerNotice) {
    val size = 44.dp
    // Checked in this order: a person id wins even when the notice is also marked as assistant.
    when {
        n.personId != null -> PersonAvatar(n.title, n.personId, size)
        n.assistant -> AssistantAvatar(n.title, n.assistantPack, size)
        else -> {
            // Copied to a local because a delegated property can't be smart-cast after the null
            // check.
            val icon = appIcon
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(CircleShape),
                )
            } else {
                Box(Modifier.size(size))
            }
        }
    }
}
