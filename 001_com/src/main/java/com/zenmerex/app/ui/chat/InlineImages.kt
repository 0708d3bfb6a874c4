/*
 * Renders one markdown image part inside a message bubble, choosing a locally found picture, a
 * network picture or a placeholder row. The lookup function and the auto-load flag come from
 * LocalInlineImages, which is null unless provided higher in the tree; when it is null, no local
 * lookup happens and web pictures wait for a tap. WebPicture keeps per-url state for whether
 * loading was requested, the loaded bitmap and a failure flag. From that state it moves from a
 * tap-to-load row to a spinner, then to the image or a failure row. PictureLine is the placeholder
 * row shared by every fallback case.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.loadWebPicture

/**
 * Inline images for a rendered message: [find] looks a picture up by name.
 */
class InlineImages(
  val webAtOnce: Boolean,
  val find: (String) -> InlinePicture?,
)

/**
 * Картинки из ответа (`![имя](url)`) показываем прямо в пузыре. Локальную
 * ищем через [InlineImages.find] по адресу. Нет ни локальной, ни web-адреса —
 * показываем строку с пометкой, а не выкидываем.
 */
val LocalInlineImages: ProvidableCompositionLocal<InlineImages?> = compositionLocalOf<InlineImages?> { null }

/**
 * Shared upper width bound for previews, the loading box and placeholder rows, so a wide bubble
 * never stretches them past 320 dp.
 */
val InlinePictureMax = 320.dp

/** Превью в пузыре ограничено по ширине; без картинки — строка-заглушка. */
@Composable
fun InlineImage(part: MarkdownImages.Part.Image) {
    val pictures = LocalInlineImages.current
    // Null when no provider is set or when find has no match for the url; either way the web or
    // placeholder branch is taken.
    val local = pictures?.find?.invoke(part.url)
    // Name order: non-blank alt text, then the local picture's name, then a name derived from the
    // url, e.g. a blank alt with no local match uses nameOf(url).
    val name = part.alt.ifBlank { local?.name ?: MarkdownImages.nameOf(part.url) }
    Box(Modifier.padding(vertical = 6.dp), Alignment.TopStart) {
        when {
            local != null -> {
                // Missing or non-positive dimensions give no ratio, so the height is left to the
                // drawing itself.
                val w = local.width ?: 0
                val h = local.height ?: 0
                // Clamped to 0.4..3, e.g. 4000x1000 gives 4, clamped to 3, and 500x2000 gives
                // 0.25, clamped to 0.4.
                val ratio =
                    if (w > 0 && h > 0) (w.toFloat() / h).coerceIn(0.4f, 3f) else null
                local.draw.invoke(
                    Modifier
                        .widthIn(max = InlinePictureMax)
                        .fillMaxWidth()
                        .then(if (ratio != null) Modifier.aspectRatio(ratio) else Modifier)
                        .clip(RoundedCornerShape(12.dp))
                        .semantics { contentDescription = name },
                )
            }
            // Loads at once only with a provider that allows it and an https url, matched
            // case-insensitively; plain http urls still wait for a tap.
            MarkdownImages.isWeb(part.url) -> WebPicture(
                part.url,
                name,
                pictures != null && pictures.webAtOnce && part.url.startsWith("https://", ignoreCase = true),
            )
            else -> PictureLine(name, "нет файла", missing = true)
        }
    }
}

/** Картинка по сети: при `atOnce` грузим сразу, иначе ждём нажатия. */
@Composable
private fun WebPicture(url: String, name: String, atOnce: Boolean) {
    // Keyed by url, so a new url starts again from atOnce; the tap sets asked, and recomposition
    // then takes the loading path.
    var asked by remember(url) { mutableStateOf(atOnce) }
    if (!asked) {
        PictureLine(name, "Показать картинку", missing = false, onClick = { asked = true })
        return
    }
    // This state and the effect below share the url key, so a changed url clears the old bitmap
    // and failure and starts a fresh load.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        val bmp = loadWebPicture(url, 1600)
        // A null result sets failed, and nothing here resets it for the same url, so the failure
        // row stays.
        if (bmp != null) image = bmp else failed = true
    }
    // Copied to a local val so the delegated state can be smart-cast to non-null.
    val bmp = image
    if (bmp != null) {
        // Height is coerced to at least 1 to avoid dividing by zero; Crop fills the box when
        // clamping changed the ratio, e.g. 3000x600 gives 5, clamped to 3, so the sides are cut.
        Image(
            bitmap = bmp,
            contentDescription = name,
            modifier = Modifier
                .widthIn(max = InlinePictureMax)
                .fillMaxWidth()
                .aspectRatio((bmp.width.toFloat() / bmp.height.coerceAtLeast(1)).coerceIn(0.4f, 3f))
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
    } else if (failed) {
        PictureLine(name, "не загрузилась", missing = true)
    } else {
        // While loading, a fixed 4:3 box at the full max width holds the space for the picture.
        Box(
            Modifier
                .width(InlinePictureMax)
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            Alignment.Center,
        ) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}

/** Строка-заглушка: на месте картинки иконка и имя, с поясняющей пометкой
 *  под ним. С `onClick` работает как кнопка, пометка тогда цвета primary. */
@Composable
fun PictureLine(
    name: String,
    note: String?,
    missing: Boolean,
    height: Dp = 40.dp,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .widthIn(max = InlinePictureMax)
            .heightIn(min = height)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(
                if (onClick != null) {
                    // `note` служит подписью действия для TalkBack.
                    Modifier.clickable(onClickLabel = note, onClick = onClick)
                } else {
                    // Without onClick the row is not clickable and has no click label.
                    Modifier
                },
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (missing) Icons.Outlined.BrokenImage else Icons.Outlined.Image,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // The weight with fill = false lets the column shrink to its text, so a long name is cut
        // in the middle instead of pushing past the max width.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            AppText(name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
            if (note != null) {
                // The primary tint marks the note as the tappable action.
                val tint = if (onClick != null) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                AppText(note, style = MaterialTheme.typography.labelMedium, color = tint, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
