package com.zenmerex.app.ui.chat

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.NativeClipboard
import com.zenmerex.app.core.text.HtmlToMarkdown
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/**
 * Wraps [base] so that a paste carrying HTML arrives as Markdown converted from that HTML.
 * Entries without usable HTML, or whose plain text already equals the conversion, pass
 * through unchanged.
 */
class MarkdownPasteClipboard(
    private val base: Clipboard
) : Clipboard {

    override suspend fun getClipEntry(): ClipEntry? {

        val entry = base.getClipEntry() ?: return null

        // Only an AWT Transferable can be inspected. Any other entry passes through unchanged.
        val transferable = entry.nativeClipEntry as? Transferable

        val markdown = transferable?.let(::markdownOf)

        return markdown?.let { ClipEntry(StringSelection(it)) } ?: entry

    }

    /**
     * Copying is passed straight through. Only reads are converted.
     */
    override suspend fun setClipEntry(clipEntry: ClipEntry?) = base.setClipEntry(clipEntry)

    override val nativeClipboard: NativeClipboard
        get() = base.nativeClipboard

    companion object {

        fun markdownOf(t: Transferable): String? {

            // Prefer a selection over a fragment over a whole document.
            val flavor = t.transferDataFlavors
                .filter { it.isMimeTypeEqual("text/html") && it.representationClass == String::class.java }
                .minByOrNull {
                    // A flavor without a document parameter ranks with whole documents.
                    when (it.getParameter("document")) {

                        "selection" -> 0

                        "fragment" -> 1

                        else -> 2

                    }
                } ?: return null

            // Reading a flavor can throw. A failed read counts as having no HTML.
            val html = runCatching { t.getTransferData(flavor) as? String }.getOrNull()

            if (html.isNullOrBlank()) return null

            val markdown = HtmlToMarkdown.convert(html)

            if (markdown.isBlank()) return null

            val text = runCatching { t.getTransferData(DataFlavor.stringFlavor) as? String }.getOrNull()

            // If the plain text already matches the Markdown, null is returned so the original
            // entry and all its flavors are kept. When there is no plain text, the Markdown is
            // always used.
            return markdown.takeIf { text == null || text.trim() != it.trim() }

        }
    }
}
