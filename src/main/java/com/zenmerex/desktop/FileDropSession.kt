package com.zenmerex.desktop

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.FileDrop
import java.awt.datatransfer.Transferable

/**
 * Tracks one drag over a panel: publishes the hover state while it moves and hands
 * the dropped attachments on.
 */
@StabilityInferred(parameters = 0)
internal class FileDropSession(
    private val bounds: () -> Rect,
    private val take: (List<AttachmentSource>, asFile: Boolean) -> Unit,
    private val notice: (String) -> Unit,
    private val hover: (FileDrop.State?) -> Unit,
) {
    private var media: Boolean? = null
    private var transfer: Transferable? = null

    fun enter(transfer: Transferable?, at: Offset?) {
        this.transfer = transfer
        // The hint is worked out once per drag; end() resets it to null.
        media = TransferAttachments.mediaHint(transfer)
        publish(at)
    }

    private fun publish(at: Offset?) =
        hover(FileDrop.stateAt(media == true, bounds(), at))

    fun move(at: Offset?) {
        // A transfer that arrives without the enter is still a transfer.
        if (media == null) media = TransferAttachments.mediaHint(transfer)
        publish(at)
    }

    fun end() {
        media = null
        transfer = null
        hover(null)
    }

    /** Returns whether the transfer held anything. */
    fun drop(transfer: Transferable?, at: Offset?): Boolean {
        // Read before end() clears media, otherwise the drop would always be judged as a non-media
        // one.
        val asFile = FileDrop.stateAt(media == true, bounds(), at).asFile
        // A drop without a position counts as inside the bounds.
        val inside = at == null || bounds().contains(at)
        end()
        if (!inside) return false
        val got = TransferAttachments.of(transfer, true)
        if (got.sources.isNotEmpty()) take(got.sources, asFile)
        FileDrop.refusal(got.sources.isNotEmpty(), got.folders)?.let { notice(it) }
        return got.isEmpty == false
    }
}
