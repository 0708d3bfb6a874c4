/*
 * Returns a remembered callback that shows a system open-file dialog for images on the main
 * dispatcher. On the IO dispatcher it then decodes the chosen file with Skia, shrinks it if needed
 * and writes it as JPEG under a random name into wallpaperDir(). It passes that file name to
 * onSaved, or null if any of those steps threw.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.ui.chat.wallpaperDir
import com.zenmerex.desktop.SystemFileDialogs
import com.zenmerex.desktop.LocalAppWindow
import java.awt.Frame
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Выбор картинки фона чата — системный диалог файлов, снимок в папку wallpaperDir();
// при ошибке onSaved получает null.
@Composable
fun rememberWallpaperPicker(onSaved: (String?) -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    val window = LocalAppWindow.current
    // Keyed on scope, window and onSaved, so a new onSaved lambda from the caller recreates the
    // callback instead of leaving a stale one in use.
    return remember(scope, window, onSaved) {
        {
            scope.launch {
                // When the dialog returns no file, the launch ends here and onSaved is not called
                // at all.
                val file = withContext(Dispatchers.Main) {
                    SystemFileDialogs.open(
                        window,
                        "Картинка для фона чата",
                        listOf(SystemFileDialogs.Filter("Картинки", listOf("jpg", "jpeg", "png", "webp", "bmp", "gif"))),
                    )
                }.firstOrNull() ?: return@launch
                val saved = withContext(Dispatchers.IO) {
                    runCatching {
                        // Большие фото уменьшаем до 2400 точек по большей стороне.
                        val image = org.jetbrains.skia.Image.makeFromEncoded(file.readBytes())
                        // Example: a 4800×3200 image gives scale 0.5 and a 2400×1600 surface,
                        // while a 1200-pixel image keeps scale 1 and is saved as is.
                        val scale = min(1f, 2400f / max(image.width, image.height))
                        val final = if (scale < 1f) {
                            val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(
                                (image.width * scale).toInt(),
                                (image.height * scale).toInt(),
                            )
                            surface.canvas.drawImageRect(
                                image,
                                org.jetbrains.skia.Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                                org.jetbrains.skia.Rect.makeWH(surface.width.toFloat(), surface.height.toFloat()),
                                org.jetbrains.skia.SamplingMode.LINEAR,
                                null,
                                true,
                            )
                            surface.makeImageSnapshot()
                        } else {
                            image
                        }
                        val name = "wp-${UUID.randomUUID().toString().take(8)}.jpg"
                        // JPEG quality is 90; a null encoding makes requireNotNull throw, which
                        // runCatching turns into a null result.
                        val encoded = final.encodeToData(org.jetbrains.skia.EncodedImageFormat.JPEG, 90)
                        File(wallpaperDir(), name).writeBytes(requireNotNull(encoded).bytes)
                        name
                    }.getOrNull()
                }
                onSaved(saved)
            }
        }
    }
}
