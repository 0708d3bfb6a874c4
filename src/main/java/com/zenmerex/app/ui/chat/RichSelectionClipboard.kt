package com.zenmerex.app.ui.chat

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.AnnotatedString

import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.core.text.SelectionCopy
import com.zenmerex.desktop.RichTransferable

import java.awt.datatransfer.Transferable

/**
 * Intercepts the clip entries that text-selection copy writes and upgrades them to a [RichTransferable]
 * built by [SelectionCopy] from the selection's [AnnotatedString]. Everything else delegates.
 *
 * An entry whose transferable carries no [AnnotatedString] flavor is passed on unchanged.
 */
class RichSelectionClipboard(private val base: Clipboard) : Clipboard {

    companion object {
        /** The rich payload an [AnnotatedString]-flavored transferable carries, or null when it has none. */
        fun richOf(t: Transferable): RichCopy.Clip? {
            val flavor = t.transferDataFlavors
                .firstOrNull { it.representationClass == AnnotatedString::class.java } ?: return null
            // getTransferData can throw, or return another type; either case yields null, so the
            // caller passes the original entry through.
            val selected = runCatching { t.getTransferData(flavor) as? AnnotatedString }.getOrNull() ?: return null
            return SelectionCopy.of(selected)
        }
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // A null entry, or one whose native entry is not a Transferable, is passed on unchanged.
        val t = clipEntry?.nativeClipEntry as? Transferable
        val rich = t?.let(::richOf)
        base.setClipEntry(if (rich != null) ClipEntry(RichTransferable(rich.plain, rich.html)) else clipEntry)
    }

    /**
     * Only writes are upgraded; reads see exactly what base holds.
     */
    override suspend fun getClipEntry(): ClipEntry? = base.getClipEntry()

    override val nativeClipboard get() = base.nativeClipboard
}
