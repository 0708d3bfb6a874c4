package com.zenmerex.app.ui.video

import com.zenmerex.desktop.video.FrameRing

interface WebcamRecording {
    /**
     * This is the FrameRing type that FrameCanvas draws.
     */
    val frames: FrameRing
    fun stop()
    fun cancel()
    fun turn()
    /** Asks for the given zoom factor; does nothing by default. */
    fun zoomTo(factor: Float) {}
}
