/*
 * Lets the user build an avatar from an emoji on a two-colour gradient and hands back the encoded
 * image bytes. The sheet keeps the chosen emoji and palette index in remembered state: the
 * preview, swatch row and emoji grid all read that state, and taps on swatches or grid cells write
 * it. Only the Done button draws a bitmap, by passing the current state to emojiPicture and the
 * result to encodeJpeg. Either the bytes go to onDone, or a null result shows an error line inside
 * the sheet.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.emoji.withEmojiFont

// Background palettes an emoji sits on.
private val Backgrounds = listOf(
    listOf(Color(0xFF72D5FD), Color(0xFF2A9EF1)),
    listOf(Color(0xFFE0A2F3), Color(0xFFD669ED)),
    listOf(Color(0xFFA0DE7E), Color(0xFF54CB68)),
    listOf(Color(0xFFFFCD6A), Color(0xFFFFA85C)),
    listOf(Color(0xFFFF885E), Color(0xFFFF516A)),
    listOf(Color(0xFF53EDD6), Color(0xFF28C9B7)),
    listOf(Color(0xFF82B1FF), Color(0xFF665FFF)),
    listOf(Color(0xFFC3CBD3), Color(0xFF8A949E)),
)

/**
 * There are 48 entries, so chunked(8) in the grid yields exactly six full rows and every cell gets
 * the same width.
 */
private val Emoji = listOf(
    "😀", "😄", "😁", "😆", "😂", "🤣", "😊", "😇", "🙂", "😉",
    "😍", "🥰", "😘", "😎", "🤓", "🥳", "🤩",
    "😺", "🐶", "🐱", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐸",
    "🐵", "🐧", "🦄", "🐙", "🌸", "🌻", "🌈", "⭐", "🔥", "⚡",
    "🍕", "🍩", "⚽", "🎮", "🎸", "🚀", "💎", "❤️", "🎧", "📚", "☕",
)

/** Rasterize the selected emoji on its gradient. */
fun emojiPicture(emoji: String, colors: List<Color>, measurer: TextMeasurer, density: Density, side: Int = 640): ImageBitmap {
    // The bitmap is square, side by side pixels; the default of 640 gives a 640x640 image.
    val image = ImageBitmap(side, side)
    // Drawing goes straight into the bitmap through a detached CanvasDrawScope, with no
    // composition involved, and uses a fixed left-to-right direction.
    CanvasDrawScope().draw(density, androidx.compose.ui.unit.LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), androidx.compose.ui.geometry.Size(side.toFloat(), side.toFloat())) {
        // The gradient fills the whole square first so the emoji is painted over it.
        drawRect(brush = Brush.verticalGradient(colors))
        // The emoji is wrapped by withEmojiFont before it is measured, so the measured size
        // matches what drawText paints.
        val text = withEmojiFont(AnnotatedString(emoji))
        // The font size is 46% of the side in pixels, converted to sp through the given density;
        // for 640 that is 294.4 px.
        val layout = measurer.measure(text, TextStyle(fontSize = with(density) { (side * 0.46f).toSp() }))
        // The layout is centred on both axes, e.g. a 300 px wide glyph on 640 starts at x = 170.
        drawText(layout, topLeft = Offset((side - layout.size.width) / 2f, (side - layout.size.height) / 2f))
    }
    return image
}

/** Pick an emoji + background with a preview; on Done, rasterize it and return the JPEG. */
@Composable
fun EmojiAvatarSheet(onDismiss: () -> Unit, onDone: (ByteArray) -> Unit) {
    // The initial emoji is in the grid list, so its cell is highlighted on first show.
    var emoji by remember { mutableStateOf("😺") }
    // Index into Backgrounds; it is only set from forEachIndexed below, so it stays within 0 to 7.
    var bg by remember { mutableIntStateOf(0) }
    // Set when encoding returns null, which makes the error line appear above the button.
    var failed by remember { mutableStateOf(false) }
    // The measurer and density are captured here because emojiPicture runs inside a click handler,
    // outside composition.
    val measurer = rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppText("Эмодзи вместо фото", style = MaterialTheme.typography.titleLarge)
            // Preview circle.
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally).size(120.dp).clip(CircleShape).background(Brush.verticalGradient(Backgrounds[bg])),
                contentAlignment = Alignment.Center,
            ) { AppText(emoji, fontSize = 62.sp) }
            // Background swatches.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The selected swatch is the one whose index equals bg and gets a 3 dp ring in the
                // surface text colour.
                Backgrounds.forEachIndexed { i, c ->
                    Box(
                        modifier = Modifier.size(34.dp).clip(CircleShape).background(Brush.verticalGradient(c))
                            .then(if (i == bg) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                            .clickable(onClickLabel = "Цвет ${i + 1}") { bg = i },
                    )
                }
            }
            // Emoji grid (rows of 8).
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Emoji.chunked(8).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The chosen cell is found by comparing strings, so a tap both selects it
                        // and moves the tinted background to it.
                        row.forEach { e ->
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                                    .background(if (e == emoji) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent)
                                    .clickable(onClickLabel = e) { emoji = e },
                                contentAlignment = Alignment.Center,
                            ) { AppText(e, fontSize = 24.sp) }
                        }
                    }
                }
            }

            if (failed) AppText("Картинка не получилась", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

            // Rendering and encoding run synchronously on the click, always with the default 640
            // px side.
            Button(
                onClick = {
                    val bytes = encodeJpeg(emojiPicture(emoji, Backgrounds[bg], measurer, density))
                    if (bytes == null) failed = true else onDone(bytes)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { AppText("Готово") }
        }
    }
}
