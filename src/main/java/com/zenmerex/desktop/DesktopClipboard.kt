package com.zenmerex.desktop

import javax.imageio.ImageIO

/**
 * The system clipboard from JVM space. copyRich puts HTML and its plain-text
 * fallback on the clipboard together so the receiving app takes the
 * representation it understands. files() reads listed files, or spools a
 * clipboard image to a PNG file.
 */
object DesktopClipboard {
  /** Used instead of the system clipboard when set. */
  @Volatile internal var override: java.awt.datatransfer.Clipboard? = null
  private val system: java.awt.datatransfer.Clipboard
    get() = override ?: java.awt.Toolkit.getDefaultToolkit().systemClipboard

  fun copy(text: String) {
    system.setContents(java.awt.datatransfer.StringSelection(text), null)
  }

  /**
   * Put a rich copy and its plaintext fallback on the clipboard together.
   */
  fun copyRich(plain: String, html: String) {
    // One transferable carries both flavors, so a single setContents replaces both at once.
    system.setContents(RichTransferable(plain, html), null)
  }

  /**
   * The files on [clip]: the existing files of a file list, or an image spooled
   * to a PNG under [spool].
   */
  fun files(spool: java.io.File, clip: java.awt.datatransfer.Clipboard = system): List<java.io.File> =
    read(spool, clip, textWins = false)

  /**
   * The contents of [clip] as [TransferAttachments]; unreadable contents count as none.
   */
  fun pasteSources(clip: java.awt.datatransfer.Clipboard = system): TransferAttachments {
    // getContents can throw when the clipboard is busy or unavailable; that is treated as no
    // contents.
    val contents = runCatching { clip.getContents(null) }.getOrNull()
    return TransferAttachments.of(contents, false)
  }

  /**
   * The read itself. A file list wins; then, if [textWins], available text yields
   * nothing; then an image is spooled to a PNG file.
   */
  private fun read(spool: java.io.File, clip: java.awt.datatransfer.Clipboard, textWins: Boolean): List<java.io.File> {
    // files() passes textWins = false, so a copy holding both text and an image still spools the
    // image.
    if (clip.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
      @Suppress("UNCHECKED_CAST")
      val listed = clip.getData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as? List<java.io.File>
      // Only regular files count; directories and missing paths are dropped.
      return (listed ?: emptyList()).filter { it.isFile }
    }
    // When text should win, a text copy yields no files.
    if (textWins && clip.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.stringFlavor)) return emptyList()
    if (!clip.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.imageFlavor)) return emptyList()
    val image = clip.getData(java.awt.datatransfer.DataFlavor.imageFlavor) as? java.awt.Image
      ?: return emptyList()
    // A non-buffered image is drawn into an ARGB buffer so ImageIO has a RenderedImage to write.
    val buffered = (image as? java.awt.image.BufferedImage) ?: java.awt.image.BufferedImage(
      image.getWidth(null), image.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_ARGB,
    ).also { buf -> val g = buf.createGraphics(); g.drawImage(image, 0, 0, null); g.dispose() }
    // Creates the whole folder chain; does nothing if it already exists.
    spool.mkdirs()
    val out = java.io.File(spool, "screenshot-${System.currentTimeMillis()}.png")
    ImageIO.write(buffered, "png", out)
    return listOf(out)
  }
}
