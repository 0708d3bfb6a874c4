package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.zenmerex.app.core.image.Pixels
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Reads avatar assets as classpath resources; `null` when the resource is absent.
 */
@Composable
internal fun rememberAvatarAssets(): (String) -> ByteArray? = remember {
    { path: String ->
        AvatarCache::class.java.getResourceAsStream("/$path")?.use { it.readBytes() }
    }
}

/**
 * Decodes [bytes] into ARGB pixels. The bitmap is read back as little-endian `BGRA_8888`,
 * so each 32-bit word is an ARGB int. Any decode failure yields `null`.
 */
internal fun decodePixels(bytes: ByteArray, atLeast: Int): Pixels? = runCatching {
    val source = Image.makeFromEncoded(bytes)
    // UNPREMUL keeps colour channels independent of alpha; little-endian BGRA bytes read as one
    // int give 0xAARRGGBB.
    val info = ImageInfo(source.width, source.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    val bitmap = Bitmap().apply { allocPixels(info) }
    check(source.readPixels(bitmap, 0, 0)) { "pixel readback failed" }
    val pixels = bitmap.readPixels(info, info.minRowBytes, 0, 0)
        ?: error("pixel readback failed")
    // minRowBytes packs rows with no padding, so exactly width × height ints fill this array.
    val argb = IntArray(source.width * source.height)
    ByteBuffer.wrap(pixels).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(argb)
    Pixels(source.width, source.height, argb)
}.getOrNull()

/** Premultiplies alpha into BGRA bytes for a PREMUL Skia bitmap. */
internal fun Pixels.toImageBitmap(): ImageBitmap {
    val premultiplied = ByteArray(argb.size * 4)
    argb.forEachIndexed { i, p ->
        val a = p ushr 24
        // Bytes go out B, G, R, A to match BGRA_8888.
        premultiplied[i * 4]     = ((p and 0xFF) * a / 255).toByte()
        premultiplied[i * 4 + 1] = ((p shr 8 and 0xFF) * a / 255).toByte()
        premultiplied[i * 4 + 2] = ((p shr 16 and 0xFF) * a / 255).toByte()
        premultiplied[i * 4 + 3] = a.toByte()
    }
    val bitmap = Bitmap().apply {
        allocPixels(ImageInfo(this@toImageBitmap.width, this@toImageBitmap.height, ColorType.BGRA_8888, ColorAlphaType.PREMUL))
        installPixels(premultiplied)
        setImmutable()
    }
    return bitmap.asComposeImageBitmap()
}

/**
 * Encodes as PNG; `null` if encoding fails or produces no bytes.
 */
internal fun Pixels.encodePng(): ByteArray? = runCatching {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, argb, 0, width)
    ByteArrayOutputStream().let {
        ImageIO.write(image, "png", it)
        // ImageIO.write writes nothing when no PNG writer is found, which leaves the stream empty
        // and the result null.
        it.toByteArray().takeIf(ByteArray::isNotEmpty)
    }
}.getOrNull()
