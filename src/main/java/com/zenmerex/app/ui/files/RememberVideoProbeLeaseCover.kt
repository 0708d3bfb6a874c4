package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

/** Probes the cover of the file an already-held [lease] names; the lease is only read, not closed. */
private class RememberVideoProbeLeaseCover(
    private val lease: MediaLease,
) {
    /**
     * The caller owns the lease and keeps it open; this only reads its file.
     */
    suspend operator fun invoke(): VideoProbe? = VideoCovers.of(lease.file)
}
