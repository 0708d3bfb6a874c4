/*
 * Renders one Markdown image part inside chat text as a local attachment, a web picture or a
 * placeholder row. InlineImage reads the optional InlineImages provider from LocalInlineImages.
 * Its find lookup decides whether an attachment is drawn. Its webAtOnce flag decides whether a web
 * image loads without a tap. Its page look removes the width cap, changes the rounding and adds an
 * alt caption underneath. WebPicture keeps per-URL state for the tap gate, the loaded bitmap and
 * the failure, and PictureLine is the shared compact row for the missing, failed and tap-to-load
 * cases.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.loadWebPicture

/**
 * The assistant's inline images. [webAtOnce] renders a whole image set at
 * once; [page], when set, gives the corner rounding and caption for a page
 * image. [find] resolves an image reference to an [InlinePicture].
 */
class InlineImages(
    val webAtOnce: Boolean,
    val page: PageLook? = null,
    val find: (String) -> InlinePicture?,
) {
    /**
     * Builds a set without a page look, the same as passing page = null to the primary
     * constructor.
     */
    constructor(webAtOnce: Boolean, find: (String) -> InlinePicture?) : this(webAtOnce, null, find)

    /**
     * corner replaces the default 12.dp rounding, and caption is called with the part's alt text,
     * only when that text is not blank.
     */
    class PageLook(val corner: Dp, val caption: @Composable (String) -> Unit)
}

/**
 * Источник вложений для [InlineImage]; null — картинки только по сети или строкой-заглушкой.
 */
internal val LocalInlineImages = compositionLocalOf<InlineImages?>{null}
/**
 * Width ceiling for non-page images, for the web loading box and for every PictureLine.
 */
internal val InlinePictureMax = 320.dp

@Composable
internal fun InlineImage(part: MarkdownImages.Part.Image) {
    val inline = LocalInlineImages.current
    // find runs only when a provider is present; a null result sends the part to the web or
    // placeholder branch.
    val attachment = inline?.find?.invoke(part.url)
    // Caption fallback order is alt text, then attachment name, then a name taken from the URL;
    // for example, a blank alt with an attachment named a.png yields a.png.
    val caption = part.alt.ifBlank { attachment?.name ?: MarkdownImages.nameOf(part.url) }
    // Со страницей — без потолка ширины и с её скруглением.
    val page = inline?.page
    // Dp.Infinity leaves widthIn uncapped, so fillMaxWidth takes the whole available width.
    val max = if (page != null) Dp.Infinity else InlinePictureMax
    val corner = page?.corner ?: 12.dp
    Column(
        Modifier.padding(vertical = if (page != null) 10.dp else 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (attachment != null) {
            val wPx = attachment.width ?: 0
            val hPx = attachment.height ?: 0
            // The ratio is forced only when both sizes are known and positive, clamped to 0.4..3;
            // for example, 4000x1000 gives 4, which is drawn at 3.
            val fit = if (wPx > 0 && hPx > 0)
                Modifier.aspectRatio((wPx.toFloat() / hPx).coerceIn(0.4f, 3f)) else Modifier
            val modifier = Modifier
                .widthIn(max = max).fillMaxWidth()
                .then(fit)
                .clip(RoundedCornerShape(corner))
            // The caption becomes the accessibility description, and attachment.content is
            // expected to apply the given modifier.
            attachment.content(modifier.semantics { contentDescription = caption })
        } else if (MarkdownImages.isWeb(part.url)) {
            // Loading at once needs both the provider flag and an https URL; any other case waits
            // for a tap.
            WebPicture(part.url, caption, atOnce = inline?.webAtOnce == true && part.url.startsWith("https://", ignoreCase = true),
                       max = max, corner = corner)
        } else {
            // Reached when there is no attachment and the URL is not a web address.
            PictureLine(caption, note = "нет файла", missing = true)
        }
        // Под картинкой страницы — подпись из alt, если она есть.
        if (page != null && part.alt.isNotBlank()) page.caption(part.alt)
    }
}

/** [atOnce]: грузить сразу, иначе — только после тапа, без скачивания до него. [max]/[corner]
 * — потолок ширины и скругление, как в [InlineImage]. */
@Composable
private fun WebPicture(url: String, caption: String, atOnce: Boolean, max: Dp = InlinePictureMax, corner: Dp = 12.dp) {
    // All three state values are keyed on url, so a new URL starts again from atOnce with no
    // bitmap and no failure.
    var show by remember(url) { mutableStateOf(atOnce) }
    // Until the tap nothing is fetched; setting show recomposes into the loading path below.
    if (!show) {
        PictureLine(caption, note = "Показать картинку", missing = false, onClick = { show = true })
        return
    }
    var picture by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    // Грузим один раз на адрес; нет картинки — показываем строку ошибки.
    LaunchedEffect(url) { val b = loadWebPicture(url, 1600); if (b == null) failed = true else picture = b }
    val bmp = picture
    if (bmp != null) {
        // Обрезка под кадр.
        Image(bitmap = bmp, contentDescription = caption,
            modifier = Modifier.widthIn(max = max).fillMaxWidth()
                .aspectRatio((bmp.width.toFloat() / bmp.height.coerceAtLeast(1)).coerceIn(0.4f, 3f))
                .clip(RoundedCornerShape(corner)),
            contentScale = ContentScale.Crop)
    } else if (failed) {
        PictureLine(caption, note = "не загрузилась", missing = true)
    } else {
        // The loading box is always 320 dp wide at 4:3 with 12 dp rounding, even for page images.
        Box(Modifier.width(InlinePictureMax).aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
            androidx.compose.material3.CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}

/**
 * Строка картинки-вместо-файла: имя и, при нужде, пояснение. height — минимальная высота строки.
 */
@Composable
internal fun PictureLine(name: String, note: String?, missing: Boolean, height: Dp = 40.dp, onClick: (() -> Unit)? = null) {
    // The row becomes clickable only with onClick, and note doubles as the accessibility click
    // label.
    Row(
        modifier = Modifier
            .widthIn(max = InlinePictureMax).heightIn(min = height)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(if (onClick != null) Modifier.clickable(onClickLabel = note, onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = if (missing) Icons.Outlined.BrokenImage else Icons.Outlined.Image
        Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        // weight with fill = false lets long text shrink beside the icon without stretching a
        // short row.
        Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Имя файла.
            AppText(name,
                        overflow = TextOverflow.MiddleEllipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium)
            // A clickable row tints its note with the primary color to mark it as an action.
            if (note != null) {
                AppText(note,
                        style = MaterialTheme.typography.labelMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        color = if (onClick != null) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
