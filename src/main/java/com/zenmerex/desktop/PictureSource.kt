/*
 * Turns a pasted image into an attachment draft: anything that is not already a BufferedImage is
 * first redrawn onto an ARGB one, then written as PNG into the spool under a name stamped with the
 * current milliseconds.
 */
package com.zenmerex.desktop

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.spoolFile
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

/** A pasted image (a screenshot or a copied picture), written to the spool as PNG when attached. */
class PictureSource(private val image: Image) : AttachmentSource {
    override fun copyInto(spool: File): AttachmentDraft {
        val buffered = image as? BufferedImage ?: run {
            BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics(); g.drawImage(image, 0, 0, null); g.dispose()
            }
        }
        val (f, safe) = spoolFile(spool, "image-${System.currentTimeMillis()}.png")
        javax.imageio.ImageIO.write(buffered, "png", f)
        // The size is read after writing, so it is the PNG's size on disk.
        return AttachmentDraft(UUID.randomUUID().toString(), f, safe, "image/png", f.length())
    }
}
