package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

/** Probes the video at [here] for its cover. */
private class RememberVideoProbeCover(
    private val here: File,
) {
    /**
     * Each call probes anew; nothing is stored between calls.
     */
    suspend operator fun invoke(): VideoProbe? = VideoCovers.of(here)
}
