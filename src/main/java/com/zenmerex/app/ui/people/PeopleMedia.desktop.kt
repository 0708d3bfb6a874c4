/*
 * Loads, downscales and JPEG-encodes images with Skia, and provides a desktop picker that hands
 * chosen or pasted files to a callback. preparePhoto and decodeImageBytes both resize through
 * scaled, which halves the image in steps via draw before a final resize; draw paints onto a white
 * raster surface. rememberPeoplePicker keeps one picker object per window, and reads the latest
 * onPicked through rememberUpdatedState so a new callback takes effect without rebuilding the
 * picker.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.desktop.DesktopClipboard
import com.zenmerex.desktop.DesktopDialogs
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.FileSource
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.openExternally
import com.zenmerex.desktop.revealInFolder

import java.awt.Frame
import java.io.File

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

import kotlin.math.roundToInt

/** Scaled-down copy fitting in maxSide, or the image itself when it already fits. */
private fun scaled(image: Image, maxSide: Int): Image {
    // Example: an 8000x6000 image with maxSide 2560 gives scale 0.32, so w=2560 and h=1920; an
    // image whose longer side is at most maxSide gets scale 1 and is returned as is.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(image.width, image.height))
    if (scale >= 1f) return image
    val w = (image.width * scale).roundToInt().coerceAtLeast(1)
    val h = (image.height * scale).roundToInt().coerceAtLeast(1)
    // Stepped halving keeps large photos from aliasing.
    var current = image
    // For that example, 8000x6000 halves once to 4000x3000, since 4000 is less than 5120, and the
    // final draw then goes from 4000x3000 to 2560x1920.
    while (current.width >= w * 2 && current.height >= h * 2) {
        current = draw(current, current.width / 2, current.height / 2)
    }
    return draw(current, w, h)
}

private fun draw(image: Image, w: Int, h: Int): Image {
    val surface = Surface.makeRasterN32Premul(w, h)
    // Flatten transparency onto white before JPEG encoding.
    surface.canvas.clear(0xFFFFFFFF.toInt())
    surface.canvas.drawImageRect(
        image,
        Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
        Rect.makeWH(w.toFloat(), h.toFloat()),
        SamplingMode.LINEAR, null, true,
    )
    return surface.makeImageSnapshot()
}

/**
 * The stored width and height are those of the image after capping at 2560, and the thumbnail is
 * made from that capped image. A throw from decoding, or a null from either encode, yields null
 * instead of a partial PreparedPhoto.
 */
internal fun preparePhoto(file: File): PreparedPhoto? {
    return try {
        val image = scaled(Image.makeFromEncoded(file.readBytes()), 2560)
        val data = image.encodeToData(EncodedImageFormat.JPEG, 87) ?: return null
        val thumb = scaled(image, 40).encodeToData(EncodedImageFormat.JPEG, 50)?.bytes
            ?: return null
        PreparedPhoto(data.bytes, image.width, image.height, thumb)
    } catch (_: Throwable) {
        null // not an image, or a damaged one
    }
}

internal fun decodeImageBytes(bytes: ByteArray, maxSide: Int): ImageBitmap? =
    try {
        // Bytes that cannot be decoded make the function return null instead of throwing.
        scaled(Image.makeFromEncoded(bytes), maxSide).toComposeImageBitmap()
    } catch (_: Throwable) {
        null
    }

internal fun encodeJpeg(image: ImageBitmap, quality: Int = 90): ByteArray? =
    try {
        // The !! turns a null encode result into an exception that the catch handles, so both
        // failures return null.
        Image.makeFromBitmap(image.asSkiaBitmap()).encodeToData(EncodedImageFormat.JPEG, quality)!!.bytes
    } catch (_: Throwable) {
        null
    }

// Desktop picker: files come straight from the dialog or the clipboard and are
// handed over together with the app's spool dir.
@Composable
internal fun rememberPeoplePicker(onPicked: (List<AttachmentSource>, File) -> Unit): PeoplePicker {
    // Dialogs opened by this picker are parented to this window, which the cast requires to be a
    // Frame.
    val window = LocalAppWindow.current as Frame
    val picked by rememberUpdatedState(onPicked)
    // Keyed on the window, so a new picker object is built only when the window changes.
    return remember(window) {
        object : PeoplePicker {
            override val hasCamera = false
            override val spool: File get() = DesktopPaths.spoolDir
            override val opened: File get() = File(DesktopPaths.cacheDir, "people-files")

            private fun attach(files: List<File>) {
                // A cancelled dialog returns no files, and then the callback is not called.
                if (files.isNotEmpty()) picked(files.map { FileSource(it) }, DesktopPaths.spoolDir)
            }

            override fun pickPhotos() = attach(DesktopDialogs.pickFiles(window, images = true))
            override fun pickFiles() = attach(DesktopDialogs.pickFiles(window, images = false))
            override fun takePhoto() {} // no camera on desktop
            /**
             * Handles are used as file paths, so openSaved and revealSaved return false without
             * acting unless the path is an existing regular file.
             */
            override fun savedExists(handle: String) = File(handle).isFile
            override fun openSaved(handle: String, mime: String) = File(handle).isFile &&
                openExternally(File(handle))
            override fun revealSaved(handle: String) = File(handle).isFile &&
                revealInFolder(File(handle))

            override fun pasteFromClipboard(onNotice: (String) -> Unit): Boolean {
                val got = DesktopClipboard.pasteSources()
                // Sources are forwarded only when some were found. FileDrop.refusal may then
                // produce a notice from that flag and the folders, and the return value follows
                // got.isEmpty, not whether anything was forwarded.
                if (got.sources.isNotEmpty()) picked(got.sources, DesktopPaths.spoolDir)
                FileDrop.refusal(got.sources.isNotEmpty(), got.folders)?.let(onNotice)
                return !got.isEmpty
            }
        }
    }
}
