/*
 * Supplies desktop file-viewing pieces: bounded image decoding for previews and thumbnails, a
 * scrolling PDF page view, a Windows Explorer bridge for revealing files, and a remembered
 * file-actions holder. Images pass from decodeImage or prepareMediaThumbnail into boundedImage,
 * which reads the header with Skia, switches to ImageIO subsampling for very large inputs, then
 * scales on a Skia surface. PdfPages opens one PDF document per file and renders pages off the
 * main thread through one shared renderer guarded by a mutex. rememberRevealer finds a local file
 * for a target in a fixed order and starts explorer.exe on it.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.LocalDesktop

import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.EncodedOrigin
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

/**
 * Any failure in reading, decoding or scaling becomes null, so callers get an image or nothing.
 */
internal fun decodeImage(f: File, maxSide: Int): ImageBitmap? = runCatching { boundedImage(f, maxSide)?.toComposeImageBitmap() }.getOrNull()

/**
 * Returns true only when a PNG was encoded and written to target; a null image, a null encode or
 * any thrown error gives false.
 */
internal fun prepareMediaThumbnail(source: File, target: File, maxSide: Int): Boolean = runCatching {
  var written = false
  boundedImage(source, maxSide)?.use { image ->
    image.encodeToData(EncodedImageFormat.PNG)?.use { data ->
      target.writeBytes(data.bytes)
      written = true
    }
  }
  written
}.getOrDefault(false)

/**
 * Image size and origin as reported by the Skia codec, taken before any pixels are decoded.
 */
private data class BoundedImageHeader(
  val width: Int,
  val height: Int,
  val origin: EncodedOrigin,
)

/**
 * Throws when Skia cannot make a codec from the bytes; boundedImage treats that as the prefix
 * being too short.
 */
private fun boundedImageHeader(bytes: ByteArray): BoundedImageHeader =
  Data.makeFromBytes(bytes).use { data ->
    Codec.makeFromData(data).use { codec ->
      BoundedImageHeader(codec.width, codec.height, codec.encodedOrigin)
    }
  }

/**
 * Returns an image whose longer logical side is at most maxSide, or the decoded image itself when
 * it already fits and needs no reorientation. Example: a 6000×4000 photo with maxSide 2048 gets
 * scale 2048/6000 ≈ 0.341 and a 2048×1365 surface.
 */
private fun boundedImage(source: File, maxSide: Int): Image? {
  // Only the first 4 MiB are read at first, so a large file is not loaded whole just to learn its
  // size.
  val prefix = source.inputStream().use { it.readNBytes(4 * 1024 * 1024) }
  var encoded: ByteArray? = null
  val header =
    runCatching { boundedImageHeader(prefix) }.getOrElse {
      // If the prefix is not enough, the whole file is read only when it is at most 32 MiB;
      // otherwise require throws and the callers' runCatching turns that into null or false.
      require(source.length() <= 32L * 1024 * 1024) { "Слишком большой заголовок изображения" }
      val bytes = source.readBytes()
      // Kept so the direct decode below uses these bytes instead of reading the file a second
      // time.
      encoded = bytes
      boundedImageHeader(bytes)
    }
  val origin = header.origin
  // Above 48 million pixels or 32 MiB on disk, the image is read through ImageIO with subsampling
  // rather than decoded at full size by Skia.
  val needsDecoderSampling =
    header.width.toLong() * header.height.toLong() > 48_000_000L || source.length() > 32L * 1024 * 1024
  val loaded =
    if (needsDecoderSampling) {
      // A null or failing subsampled read ends the whole call with null.
      val sampled = runCatching { sampledImage(source, maxSide) }.getOrNull() ?: return null
      // The subsampled BufferedImage is re-encoded as PNG so Skia can load it; that PNG carries no
      // orientation, so the origin is applied by hand below.
      val png = ByteArrayOutputStream().use { out ->
        ImageIO.write(sampled, "png", out)
        out.toByteArray()
      }
      Image.makeFromEncoded(png)
    } else {
      Image.makeFromEncoded(encoded ?: source.readBytes())
    }
  // Only the sampled path loses the source orientation, so only there is the origin matrix drawn
  // in.
  val transpose = needsDecoderSampling && origin != EncodedOrigin.TOP_LEFT
  // Logical size is the size after reorientation: for an origin that swaps axes, a 1500×2000
  // sampled image counts as 2000×1500.
  val logicalW = if (transpose && origin.swapsWidthHeight()) loaded.height else loaded.width
  val logicalH = if (transpose && origin.swapsWidthHeight()) loaded.width else loaded.height
  val scale = minOf(1f, maxSide / maxOf(logicalW, logicalH).toFloat())
  if (!transpose && scale >= 1f) return loaded
  // coerceAtLeast(1) keeps a very thin image from producing a zero-sized surface.
  val w = (logicalW * scale).roundToInt().coerceAtLeast(1)
  val h = (logicalH * scale).roundToInt().coerceAtLeast(1)
  val surface = Surface.makeRasterN32Premul(w, h)
  return try {
    // The scale is set before the orientation matrix, so the matrix works in the loaded image's
    // own pixels and the result is then shrunk to w×h.
    surface.canvas.scale(scale, scale)
    if (transpose) surface.canvas.concat(origin.toMatrix(loaded.width, loaded.height))
    surface.canvas.drawImage(loaded, 0f, 0f)
    surface.makeImageSnapshot()
  } finally {
    // Both the intermediate image and the surface are closed whether or not drawing succeeded;
    // only the snapshot is returned.
    loaded.close()
    surface.close()
  }
}

/**
 * Reads every samples-th pixel in each direction from the first image of the first matching
 * ImageIO reader, or returns null when no stream or reader exists.
 */
private fun sampledImage(source: File, maxSide: Int): BufferedImage? {
  val input = ImageIO.createImageInputStream(source) ?: return null
  return input.use {
    val reader = ImageIO.getImageReaders(it).asSequence().firstOrNull() ?: return null
    try {
      reader.setInput(it)
      // Example: 20000×15000 with maxSide 2048 gives ceil(20000/2048) = 10, so about 2000×1500
      // pixels are read.
      val samples = ceil(maxOf(reader.getWidth(0), reader.getHeight(0)).toDouble() / maxSide)
        .toInt()
        .coerceAtLeast(1)
      val param = reader.defaultReadParam.apply {
        setSourceSubsampling(samples, samples, 0, 0)
      }
      reader.read(0, param)
    } finally {
      // The reader is disposed even when reading throws; the stream itself is closed by use.
      reader.dispose()
    }
  }
}

// ───────────────────────────── Render: PDF ──────────────────────────────────

@Composable
internal fun PdfPages(f: File, onOpen: () -> Unit) {
  // remember(f) keeps one loaded document per file across recompositions; a load failure gives
  // null and the fallback card below.
  val doc = remember(f) { runCatching { Loader.loadPDF(f) }.getOrNull() }
  // Keyed on doc, so switching files or leaving composition closes the previous document.
  DisposableEffect(doc) { onDispose { runCatching { doc?.close() } } }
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
  // Recreated only with the document; all page coroutines share the renderer, and the mutex lets
  // one page render at a time.
  val renderer = remember(doc) { PDFRenderer(doc) }
  val renderLock = remember(doc) { Mutex() }
  val pageCount = doc.numberOfPages
  val list = rememberLazyListState()
  BoxWithConstraints(Modifier.fillMaxSize()) {
    val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
    // renderPx is the bitmap width: view width, doubled from zoom 1.6 up, clamped to 400..2400;
    // e.g. 1000 px at zoom 2 gives 2000, 1500 px gives 2400, 300 px gives 400.
    ZoomableDocument(Modifier.background(documentGround()), list, DOC_PAGE_MARGIN) { zoom ->
      // page height depends on each page's own aspect ratio (crop box)
      val renderPx = (widthPx * (if (zoom >= 1.6f) 2 else 1)).coerceIn(400, 2400)
      items(pageCount) { index ->
        val mediaBox = remember(doc, index) { runCatching { doc.getPage(index).cropBox }.getOrNull() }
        // A missing or zero-width crop box falls back to a ratio of 1.414, so the placeholder
        // still has a height.
        val aspect = if (mediaBox != null && mediaBox.width > 0) mediaBox.height / mediaBox.width else 1.414f
        // Keyed only on document and page, so after a zoom or resize the old bitmap stays visible
        // until the new one replaces it.
        val image = remember(doc, index) { mutableStateOf<ImageBitmap?>(null) }
        // renderPx is a key, so crossing the 1.6 zoom threshold or resizing restarts the render.
        LaunchedEffect(doc, index, renderPx) {
          image.value = withContext(Dispatchers.IO) {
            renderLock.withLock {
              runCatching {
                // PDFBox renders at 72 dpi per unit of scale, so renderPx over the crop-box width
                // in points gives a bitmap about renderPx wide; e.g. 1190 / 595 = 2.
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
    PageCounter(pageInView(list), pageCount, Modifier.align(Alignment.BottomCenter))
  }
}

// ─────────────────────── Actions: Save as (all OS) ──────────────────────────

// Process-wide IO scope; the SupervisorJob keeps one failed job from cancelling the others.
private val SaveCopies = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * When provided, rememberRevealer returns this before any platform check, so it applies on every
 * OS.
 */
internal val LocalRevealerOverride = staticCompositionLocalOf<Revealer?> { null }

// ───────────────────────── Actions: bridge ──────────────────────────────────

@Composable
internal fun rememberRevealer(): Revealer? {
  LocalRevealerOverride.current?.let { return it }
  val desktop = LocalDesktop.current
  val remoteFiles = LocalRemoteFiles.current
  val savedCopies = LocalSavedCopies.current
  // Without an override, only Windows gets a revealer; other systems get null.
  if (!PlatformInfo.isWindows) return null
  // The revealer is rebuilt only when one of the three providers changes.
  return remember(desktop, remoteFiles, savedCopies) {
    object : Revealer {
      /**
       * A target counts as on this PC only when its machine's host equals the COMPUTERNAME
       * variable, ignoring case, and its path names an existing regular file.
       */
      private fun onThisPc(t: FileTarget): File? {
        val machine = desktop?.client?.value?.machines?.value?.get(t.machineId) ?: return null
        val host = machine.host ?: return null
        if (!host.equals(System.getenv("COMPUTERNAME") ?: return null, ignoreCase = true)) return null
        return File(t.path).takeIf { it.isFile }
      }
      override fun fileFor(target: FileTarget): File? {
        // With a local path, a saved copy or that path comes first. Otherwise the original
        // on this PC comes before the saved copy, the remote cache and SavedCopies.
        val saved = savedCopies?.copyOf(target)?.let(::File)?.takeIf(File::isFile)
        // If neither the saved copy nor the local path exists, lookup falls through to the order
        // below.
        target.localPath?.let { path -> (saved ?: File(path).takeIf(File::isFile))?.let { return it } }
        return onThisPc(target)
          ?: saved
          ?: remoteFiles?.cached(target)
          ?: SavedCopies.get(target)
      }

      /**
       * Same host check as onThisPc; returns the parent of the target path only if that directory
       * exists.
       */
      override fun folderFor(target: FileTarget): File? {
        val machine = desktop?.client?.value?.machines?.value?.get(target.machineId) ?: return null
        val host = machine.host ?: return null
        if (!host.equals(System.getenv("COMPUTERNAME") ?: return null, ignoreCase = true)) return null
        return File(target.path).parentFile?.takeIf(File::isDirectory)
      }

      override fun revealFolder(target: FileTarget): Boolean {
        val folder = folderFor(target) ?: return false
        // Starts explorer.exe without waiting; false when no folder is known or the process cannot
        // start.
        return runCatching {
          ProcessBuilder("explorer.exe", folder.absolutePath).start()
          true
        }.getOrDefault(false)
      }

      override fun reveal(target: FileTarget): Boolean {
        val file = fileFor(target) ?: return false
        return runCatching {
          ProcessBuilder(explorerCommand(file.absolutePath)).start()
          true
        }.getOrDefault(false)
      }
    }
  }
}

/**
 * Example: C:/Users/a.txt becomes the arguments explorer.exe, /select, and the quoted
 * C:\Users\a.txt, so Explorer opens the folder with that file selected.
 */
internal fun explorerCommand(path: String): List<String> =
  listOf("explorer.exe", "/select,", "\"${path.replace('/', '\\')}\"")

// ───────────────────────── Actions: state machine ───────────────────────────

internal fun fullScreenDialogProperties(): DialogProperties = DialogProperties(
  usePlatformDefaultWidth = false,
)

/**
 * The window must be a java.awt.Frame or the cast throws. The actions object is kept per target
 * and window, while rememberUpdatedState makes it call the latest lambdas passed in; a null
 * onCancel or onKept becomes a no-op.
 */
@Composable
internal fun rememberFileActions(
  target: FileTarget,
  onCancel: (() -> Unit)?,
  onKept: ((FileTarget, FileActions.Kept) -> Unit)?,
  onNotice: (String) -> Unit,
): FileActions {
  val owner = LocalAppWindow.current as Frame
  val noticeState = rememberUpdatedState(onNotice)
  val cancelState = rememberUpdatedState(onCancel)
  val keptState = rememberUpdatedState(onKept)
  return remember(target, owner) {
    FileActionsImpl(
      target = target,
      owner = owner,
      onCancel = { cancelState.value?.invoke() },
      onKept = { target, kept -> keptState.value?.invoke(target, kept) },
      onNotice = { noticeState.value(it) },
    )
  }
}

internal val zoomedImageMaxSide = 8192

/**
 * Holds the target and owning frame; cancel hands off to the callback supplied by
 * rememberFileActions.
 */
private class FileActionsImpl(
  private val target: FileTarget,
  private val owner: Frame,
  private val onCancel: () -> Unit,
  private val onKept: (FileTarget, FileActions.Kept) -> Unit,
  private val onNotice: (String) -> Unit,
) : FileActions {
  /**
   * Read once from the target when the object is built.
   */
  override val canDownload = target.canDownload
  override fun cancel() {
    onCancel()
  }
}
