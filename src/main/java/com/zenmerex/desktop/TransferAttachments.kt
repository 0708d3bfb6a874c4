package com.zenmerex.desktop

import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.ui.chat.AttachmentSource
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

/**
 * The attachments a [Transferable] carries: [sources] for regular files, pictures and image
 * addresses, [folders] for dragged directories.
 */
class TransferAttachments(
    val sources: List<AttachmentSource>,
    val folders: List<File>,
) {
    val isEmpty: Boolean get() = sources.isEmpty() && folders.isEmpty()

    companion object {
        /**
         * The attachments in [t], or nothing at all when it carries none.
         *
         * A file list is split into files and folders. Otherwise non-blank text that is not a lone
         * image address yields nothing; an image payload becomes a picture, and failing that an
         * image address is looked for in the HTML (and, for a drop, in the text).
         */
        fun of(t: Transferable?, dropped: Boolean): TransferAttachments {
            if (t == null) return none
            // A file list is taken first.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // An unreadable list gives no attachments. Entries that are neither a file nor a
                // directory, such as paths that no longer exist, are dropped.
                val entries = files(t).orEmpty()
                return TransferAttachments(
                    sources = entries.filter { it.isFile }.map(::FileSource),
                    folders = entries.filter { it.isDirectory },
                )
            }
            // Real text means no attachment, unless the whole of it is an image address.
            val text = read(t, DataFlavor.stringFlavor)
            // Text that is only an image address falls through, so it can still become an
            // attachment below.
            if (text != null && text.isNotBlank() && !ImageAddress.isLone(text)) return none
            // The picture itself beats any address that travels with it.
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                // A payload that throws or is not an [Image] falls through to the address lookup.
                val image = runCatching { t.getTransferData(DataFlavor.imageFlavor) as? Image }.getOrNull()
                if (image != null) return TransferAttachments(listOf(PictureSource(image)), emptyList())
            }
            // A drop reads an address from the HTML or the text; a paste takes a pasted picture's
            // address from the HTML only when there is no text.
            val address = if (dropped) ImageAddress.of(html(t), text)
            else ImageAddress.pastedPicture(html(t)).takeIf { text.isNullOrBlank() }
            return address?.let { TransferAttachments(listOf(AddressSource(it)), emptyList()) } ?: none
        }

        // A `null` hint, from an unreadable file list, counts as no media.
        fun hasMedia(t: Transferable?): Boolean = mediaHint(t) == true

        /**
         * Whether [t] holds a picture or a video, or `null` when a file list is offered but cannot
         * be read.
         */
        fun mediaHint(t: Transferable?): Boolean? {
            if (t == null) return false
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // An unreadable file list gives `null` here rather than `false`, so a caller can
                // tell "cannot know yet" from "no media".
                val files = files(t) ?: return null
                // Folders never count as media, whatever their names.
                return files.any { it.isFile && MediaRefs.kind(it.name) in setOf(FileKind.Image, FileKind.Video) }
            }
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) return true
            // Unlike [of], this does not reject text that holds more than an address, and it does
            // not tell a drop from a paste.
            return ImageAddress.of(html(t), read(t, DataFlavor.stringFlavor)) != null
        }

        /**
         * The files of a transferred file list, or `null` when it cannot be read.
         */
        private fun files(t: Transferable): List<File>? =
            runCatching { (t.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)?.filterIsInstance<File>() }
                .getOrNull()

        /**
         * Whether [t] offers a file list, an image, or an image address.
         */
        fun offers(t: Transferable?): Boolean {
            if (t == null) return false
            if (
                !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
                !t.isDataFlavorSupported(DataFlavor.imageFlavor)
            ) {
                // The address is looked for only when neither a file list nor an image is offered.
                // An offered file list counts even if it is empty or cannot be read.
                if (ImageAddress.of(html(t), read(t, DataFlavor.stringFlavor)) == null) return false
            }
            return true
        }

        /**
         * The HTML of [t], from the first HTML flavour that yields one.
         */
        private fun html(t: Transferable): String? =
            listOf(
                DataFlavor.allHtmlFlavor,
                DataFlavor.fragmentHtmlFlavor,
                DataFlavor.selectionHtmlFlavor,
            ).firstNotNullOfOrNull { read(t, it) }

        /** The content of one flavour as a string, or `null` when it is missing or unreadable. */
        private fun read(t: Transferable, flavor: DataFlavor): String? {
            if (!t.isDataFlavorSupported(flavor)) return null
            return runCatching { t.getTransferData(flavor) as? String }.getOrNull()
        }

        // One empty instance is shared by every result that carries nothing.
        private val none = TransferAttachments(emptyList(), emptyList())
    }
}
