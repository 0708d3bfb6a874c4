/*
 * Decodes local images and PDF pages for the desktop file viewer while keeping every bitmap under
 * a size cap, and builds the desktop file actions and file revealer. boundedImage does the image
 * work: it reads the header first, then either decodes the whole file with Skia or reads a
 * subsampled copy through ImageIO, and finally scales and orients the result on a Skia surface.
 * prepareMediaThumbnail and decodeImage wrap it and turn any failure into false or null.
 * rememberFileActions copies files into Downloads or a chosen path and records each copy in
 * SavedCopies. PdfPages renders pages lazily, one at a time behind a mutex, at a width tied to the
 * zoom level.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.desktop.DesktopDialogs
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.LocalDesktop
import com.zenmerex.desktop.SafeOpen
import com.zenmerex.desktop.explorerCommand
import com.zenmerex.desktop.markFromInternet
import com.zenmerex.desktop.namedCopy
import com.zenmerex.desktop.openExternally
import com.zenmerex.desktop.openSafely
import com.zenmerex.desktop.revealInFolder
import com.zenmerex.desktop.uniqueFile
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.EncodedOrigin
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color

/**
 * A longest-side limit in pixels, for use as the maxSide argument of the decoders below.
 */
val zoomedImageMaxSide: Int = 8192

/**
 * Reads only image 0, using the first reader ImageIO offers, and skips pixels on both axes by step
 * = ceil(longest / maxSide). For example, a 20000 px longest side with maxSide 8192 gives step 3,
 * so the result is about 6667 px. Returns null when no stream or reader exists. ImageIO does not
 * apply orientation metadata, so boundedImage rotates this output itself.
 */
private fun sampledImage(source: File, maxSide: Int): BufferedImage? {
    val input = ImageIO.createImageInputStream(source) ?: return null
    return input.use { stream ->
        val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
        try {
            reader.setInput(stream)
            val biggest = maxOf(reader.getWidth(0), reader.getHeight(0))
            // The lower bound of 1 means an image already within maxSide is read at full size.
            val step = ceil(biggest.toDouble() / maxSide).toInt().coerceAtLeast(1)
            reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) }.let { reader.read(0, it) }
        } finally {
            // Disposing in finally releases the reader even when the read throws. The stream
            // itself is closed by the surrounding use.
            reader.dispose()
        }
    }
}

/**
 * Parses only the header through a Skia Codec and decodes no pixels. It throws when Skia cannot
 * recognise the bytes.
 */
private fun boundedImageHeader(bytes: ByteArray): BoundedImageHeader =
    Data.makeFromBytes(bytes).use { data ->
        Codec.makeFromData(data).use { codec ->
            BoundedImageHeader(codec.width, codec.height, codec.encodedOrigin)
        }
    }

private fun boundedImage(source: File, maxSide: Int): Image? {
    // Reads at most the first 4 MiB, so the header can usually be parsed without loading a large
    // file.
    val prefix = FileInputStream(source).use { it.readNBytes(4 * 1024 * 1024) }
    var encoded: ByteArray? = null
    // If the prefix does not parse, for example because metadata runs past 4 MiB, the whole file
    // is read instead. Files over 32 MiB are refused: require(false) throws, and the callers'
    // runCatching turns that into false or null. The full bytes are kept in encoded so the
    // non-huge path does not read the file twice.
    val header = runCatching { boundedImageHeader(prefix) }.getOrElse {
        if (source.length() > 32 * 1024 * 1024) require(false) { "Слишком большой заголовок изображения" }
        val bytes = source.readBytes()
        encoded = bytes
        boundedImageHeader(bytes)
    }
    // An image is huge when it has more than 48 million pixels or the file exceeds 32 MiB. For
    // example, 8000×6000 is exactly 48,000,000 and is not huge, while 8001×6000 is.
    val huge = header.width.toLong() * header.height > 48_000_000L || source.length() > 32 * 1024 * 1024
    val full = if (huge) {
        // Huge images are subsampled with ImageIO and re-encoded as PNG so Skia can wrap them. If
        // sampling fails or returns null, the whole call returns null.
        val sampled = runCatching { sampledImage(source, maxSide) }.getOrNull() ?: return null
        val bytes = ByteArrayOutputStream().use { output -> ImageIO.write(sampled, "png", output); output.toByteArray() }
        Image.makeFromEncoded(bytes)
    } else Image.makeFromEncoded(encoded ?: source.readBytes())
    // Rotation is applied only on the ImageIO path, because only that path loses the orientation.
    val rotate = huge && header.origin != EncodedOrigin.TOP_LEFT
    // Origins that swap axes exchange the output width and height. For example, a 6000×8000 sample
    // whose origin swaps axes becomes an 8000×6000 output.
    val width = if (rotate && header.origin.swapsWidthHeight()) full.height else full.width
    val height = if (rotate && header.origin.swapsWidthHeight()) full.width else full.height
    // The scale never exceeds 1. For example, a 3000×10000 image with maxSide 8192 gives 0.8192
    // and an output of 2458×8192.
    val scale = min(1f, maxSide.toFloat() / maxOf(width, height))
    // When there is no rotation and no downscale, the decoded image is returned unchanged.
    if (!rotate && scale >= 1f) return full
    // coerceAtLeast(1) keeps the surface from having a zero dimension for extreme aspect ratios.
    val surface = Surface.makeRasterN32Premul(
        (width * scale).roundToInt().coerceAtLeast(1), (height * scale).roundToInt().coerceAtLeast(1),
    )
    return try {
        // The scale is set before the origin matrix is concatenated. This lets the matrix work in
        // the source image's pixel coordinates while the whole drawing is shrunk.
        surface.canvas.scale(scale, scale)
        if (rotate) surface.canvas.concat(header.origin.toMatrix(full.width, full.height))
        surface.canvas.drawImage(full, 0f, 0f)
        surface.makeImageSnapshot()
    } finally {
        // The source image and the surface are closed here. Only the snapshot leaves the function.
        full.close(); surface.close()
    }
}

/**
 * Writes the bounded image to target as PNG. Returns false if decoding yields null, PNG encoding
 * yields null, or anything throws. The inner return false leaves this function directly, because
 * runCatching and use are inline.
 */
fun prepareMediaThumbnail(source: File, target: File, maxSide: Int): Boolean = runCatching {
    boundedImage(source, maxSide)?.use { image ->
        val data = image.encodeToData(EncodedImageFormat.PNG) ?: return false
        data.use { target.writeBytes(it.bytes) }
        true
    } ?: false
}.getOrDefault(false)

/**
 * Same bounded decode for on-screen use; any exception becomes null.
 */
fun decodeImage(f: File, maxSide: Int): ImageBitmap? = runCatching {
    boundedImage(f, maxSide)?.toComposeImageBitmap()
}.getOrNull()

// Диалог без платформенной ширины по умолчанию.
fun fullScreenDialogProperties(): DialogProperties = DialogProperties(
    usePlatformDefaultWidth = false,
)

/**
 * The callbacks are held through rememberUpdatedState, so the object, which is rebuilt only when
 * target or window changes, always calls the latest lambdas.
 */
@Composable
fun rememberFileActions(
    target: FileTarget,
    onCancel: () -> Unit = {},
    onKept: (FileTarget, FileActions.Kept) -> Unit = { _, _ -> },
    onNotice: (String) -> Unit,
): FileActions {
    val window = LocalAppWindow.current
    val notice by rememberUpdatedState(onNotice)
    val cancel by rememberUpdatedState(onCancel)
    val kept by rememberUpdatedState(onKept)
    return remember(target, window) {
        object : FileActions {
            override val saveLabel = "Сохранить в «Загрузки»"
            override val canShare = false

            /**
             * Returns only the readable location from keep.
             */
            override suspend fun save(f: File): String = keep(f).where

            /**
             * Copies the file on the IO dispatcher into Downloads/ZenmeRex under a name from
             * uniqueFile based on target.name, marks the copy as coming from the internet, and
             * records it in SavedCopies. Exceptions reach the caller.
             */
            override suspend fun keep(f: File): FileActions.Kept = withContext(Dispatchers.IO) {
                val folder = File(DesktopPaths.downloads, "ZenmeRex")
                val out = uniqueFile(folder, target.name)
                f.copyTo(out)
                markFromInternet(out)
                SavedCopies.put(target, out)
                FileActions.Kept(where = "Загрузки → ZenmeRex · ${out.name}", handle = out.path)
            }

            override fun saveAs(f: File) {
                // If the dialog returns null, cancel is called and nothing is copied.
                val chosen = DesktopDialogs.saveAs(window, target.name) ?: return cancel()
                // The copy runs on SaveCopies, so it can finish after the composition that started
                // it is gone. overwrite = true accepts the path the user picked in the dialog.
                SaveCopies.launch {
                    val result = runCatching { f.copyTo(chosen, overwrite = true); markFromInternet(chosen) }
                    withContext(Dispatchers.Main) {
                        if (result.isSuccess) {
                            SavedCopies.put(target, chosen)
                            // Отметка «сохранён» ставится только после успешной записи.
                            kept(target, FileActions.Kept(where = chosen.path, handle = chosen.path))
                            notice("Сохранено: ${chosen.path}")
                        }
                        // On failure only the error notice is shown; neither SavedCopies nor kept
                        // is updated.
                        result.exceptionOrNull()?.let { notice("Не сохранилось: ${ErrorText.of(it)}") }
                    }
                }
            }

            /**
             * The handle is the file path produced by keep or saveAs.
             */
            override fun savedExists(handle: String): Boolean = File(handle).isFile

            override fun share(f: File) { /* нет системного «Поделиться» на десктопе */ }

            /**
             * Opens a copy named after target.name. Shown means the file was revealed instead of
             * launched, which still counts as true and comes with a warning. Failed or any
             * exception gives false.
             */
            override fun open(f: File): Boolean = runCatching {
                when (openSafely(namedCopy(f, target.name), target.name, ::openExternally, ::revealInFolder)) {
                    SafeOpen.Opened -> true
                    SafeOpen.Shown -> {
                        notice("Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
                            "Показал файл в папке: запускайте, только если доверяете отправителю.")
                        true
                    }
                    SafeOpen.Failed -> false
                }
            }.getOrDefault(false)
        }
    }
}

/**
 * The SupervisorJob keeps one failed save from cancelling the others. The scope is top-level and
 * tied to no composition.
 */
internal val SaveCopies = CoroutineScope(
    SupervisorJob() + Dispatchers.IO,
)

val LocalRevealerOverride: ProvidableCompositionLocal<Revealer?> = staticCompositionLocalOf { null }

@Composable
fun rememberRevealer(): Revealer? {
    // Подменённая реализация имеет приоритет.
    LocalRevealerOverride.current?.let { return it }
    val desktop = LocalDesktop.current
    val files = LocalRemoteFiles.current
    val copies = LocalSavedCopies.current
    // On anything other than Windows there is no revealer. The locals above are still read on
    // every composition.
    if (!PlatformInfo.isWindows) return null
    return remember(desktop, files, copies) {
        object : Revealer {
            // Путь из FileTarget относится к этому компьютеру, только если имя машины
            // совпадает с COMPUTERNAME.
            private fun onThisPc(t: FileTarget): File? {
                // Returns null whenever the client, the machine entry, its host or the
                // COMPUTERNAME variable is missing.
                val host = desktop?.client?.value?.machines?.value?.get(t.machineId)?.host ?: return null
                val me = System.getenv("COMPUTERNAME") ?: return null
                if (!host.equals(me, ignoreCase = true)) return null
                return File(t.path).takeIf(File::isFile)
            }

            /**
             * When the target has a localPath, a fresh copy from copies wins, then the localPath
             * file if it exists. Otherwise the order is the original on this PC, the fresh copy,
             * the remote-files cache, and then SavedCopies. Only existing files are taken from the
             * first three sources.
             */
            override fun fileFor(target: FileTarget): File? {
                val fresh = copies?.copyOf(target)?.let(::File)?.takeIf(File::isFile)
                val local = target.localPath
                if (local != null) {
                    val f = fresh ?: File(local).takeIf(File::isFile)
                    if (f != null) return f
                }
                return onThisPc(target) ?: fresh ?: files?.cached(target) ?: SavedCopies.get(target)
            }

            /**
             * Uses the same same-machine check as onThisPc, but returns the parent directory, and
             * only if that directory exists.
             */
            override fun folderFor(target: FileTarget): File? {
                val host = desktop?.client?.value?.machines?.value?.get(target.machineId)?.host ?: return null
                val me = System.getenv("COMPUTERNAME") ?: return null
                if (!host.equals(me, ignoreCase = true)) return null
                return File(target.path).parentFile?.takeIf(File::isDirectory)
            }

            override fun revealFolder(target: FileTarget): Boolean {
                val folder = folderFor(target) ?: return false
                // Starts Explorer on the folder without waiting for it. A failure to start gives
                // false.
                return runCatching { ProcessBuilder("explorer.exe", folder.absolutePath).start(); true }
                    .getOrDefault(false)
            }

            // Выделяет файл в папке, а не запускает его.
            override fun reveal(target: FileTarget): Boolean {
                // Goes through fileFor, so a saved or cached copy can be revealed even when the
                // original is on another machine.
                val file = fileFor(target) ?: return false
                return runCatching {
                    ProcessBuilder(explorerCommand(file.absolutePath)).start()
                    true
                }.getOrDefault(false)
            }
        }
    }
}

@Composable
fun PdfPages(f: File, onOpen: () -> Unit) {
    // The document is loaded once per file and closed when it changes or leaves composition. A
    // load failure leaves doc null and shows the fallback below.
    val doc = remember(f) { runCatching { Loader.loadPDF(f) }.getOrNull() }
    DisposableEffect(doc) { onDispose { runCatching { doc?.close() } } }
    // The fallback shows the file size and a button that calls onOpen.
    if (doc == null) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
            AppText(formatBytes(f.length()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            FilledTonalButton(onClick = onOpen) { Text("Открыть в программе") }
        }
        return
    }
    val renderer = remember(doc) { PDFRenderer(doc) }
    // The mutex lets only one page render at a time on the shared renderer and document.
    val renderLock = remember(doc) { Mutex() }
    val pageCount = doc.numberOfPages
    val list = rememberLazyListState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        ZoomableDocument(Modifier.background(documentGround()), list, DOC_PAGE_MARGIN) { zoom ->
            // page height depends on each page's own aspect ratio (crop box)
            val renderPx = (widthPx * (if (zoom >= 1.6f) 2 else 1)).coerceIn(400, 2400)
            items(pageCount) { index ->
                val mediaBox = remember(doc, index) { runCatching { doc.getPage(index).cropBox }.getOrNull() }
                // aspect is height divided by width. It falls back to 1.414 when the crop box is
                // missing or has zero width.
                val aspect = if (mediaBox != null && mediaBox.width > 0) mediaBox.height / mediaBox.width else 1.414f
                val image = remember(doc, index) { mutableStateOf<ImageBitmap?>(null) }
                // Because renderPx is a key, crossing zoom 1.6 re-renders each composed page. The
                // old bitmap stays on screen until the new one is assigned.
                LaunchedEffect(doc, index, renderPx) {
                    image.value = withContext(Dispatchers.IO) {
                        renderLock.withLock {
                            runCatching {
                                // The scale converts crop-box points to the target pixels. For
                                // example, a page 612 points wide rendered at 1224 px gives scale
                                // 2.0.
                                val scale = mediaBox?.width?.takeIf { it > 0f }?.let { renderPx / it } ?: 1f
                                renderer.renderImage(index, scale).toComposeImageBitmap()
                            }.getOrNull()
                        }
                    }
                }
                DocumentPage(index, pageCount, zoom, aspect) {
                    val bmp = image.value
                    if (bmp == null) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    else androidx.compose.foundation.Image(bmp, "Страница ${index + 1}", Modifier.fillMaxSize())
                }
            }
        }
        // The counter follows the page currently in view in the shared list state.
        PageCounter(list.pageInView(), pageCount, Modifier.align(Alignment.BottomCenter))
    }
}

/** Gap between the pages of a document. */
internal val DOC_PAGE_MARGIN = 12.dp

/** The backdrop behind a document's pages. */
@Composable
internal fun documentGround(): Color = MaterialTheme.colorScheme.surfaceContainerHighest

/** Page [index] of [count]: a white sheet [aspect] times as tall as it is wide, holding [content]. */
@Composable
internal fun DocumentPage(index: Int, count: Int, zoom: Float, aspect: Float, content: @Composable BoxScope.() -> Unit) {
    // aspectRatio takes width over height, so 1f / aspect makes the sheet aspect times as tall as
    // it is wide. For example, aspect 1.414 gives a ratio of about 0.707.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f / aspect).shadow(2.dp).background(Color.White),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
