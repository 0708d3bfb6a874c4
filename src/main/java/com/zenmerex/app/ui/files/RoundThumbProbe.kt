package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe

import java.io.File

/** Probes the video at [here] for a round thumb. */
private class RoundThumbProbe(
    private val here: File,
) {
    /**
     * Each call probes afresh; this class keeps no result between calls.
     */
    suspend operator fun invoke(): VideoProbe? = VideoCovers.of(here)
}
