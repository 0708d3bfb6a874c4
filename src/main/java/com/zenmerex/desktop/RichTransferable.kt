/*
 * Exposes one copied text to the AWT clipboard as plain text, a raw HTML fragment, or that
 * fragment wrapped in an html/body document. The flavor array feeds both the advertised list and
 * the support check, and getTransferData picks the form for each flavor and rejects any other.
 */
package com.zenmerex.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Буфер обмена с двумя представлениями сразу — обычным текстом и HTML.
 * `allHtmlFlavor` отдаёт HTML, обёрнутый в документ, `selectionHtmlFlavor` — как есть.
 */
internal class RichTransferable(
    private val plain: String,
    private val html: String,
) : Transferable {

    private val flavors = arrayOf(
        DataFlavor.allHtmlFlavor,
        DataFlavor.selectionHtmlFlavor,
        DataFlavor.stringFlavor,
    )

    /**
     * Returns a copy, so callers cannot alter the shared array.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

    override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
        DataFlavor.stringFlavor -> plain
        DataFlavor.allHtmlFlavor -> "<html><body>$html</body></html>"
        DataFlavor.selectionHtmlFlavor -> html
        else -> throw UnsupportedFlavorException(flavor)
    }
}
