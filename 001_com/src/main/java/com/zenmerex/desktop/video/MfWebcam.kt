package com.zenmerex.desktop.video

import com.zenmerex.app.ui.video.WebcamEvents
import com.zenmerex.app.ui.video.WebcamRecording
import com.zenmerex.app.ui.video.WebcamSource
import com.sun.jna.platform.win32.Ole32
import java.io.File
import java.util.concurrent.Semaphore

/** Webcam source backed by Media Foundation capture. */
object MfWebcam : WebcamSource {
    /** The number of cameras available for recording. */
    override fun cameras(): Int {
        // Without Media Foundation, this reports zero cameras and skips COM entirely.
        if (!Mf.ready) return 0
        // True only when this call initialized COM, so CoUninitialize runs only to balance it.
        val com = Mf.comInit()
        return try { cameraOrder(MfCapture.cameraNames()).size } finally { if (com) Ole32.INSTANCE.CoUninitialize() }
    }

    /** One camera user at a time. */
    private val camera = Semaphore(1)

    /**
     * Every recording shares the one camera semaphore, limiting use to a single recording at a
     * time.
     */
    override fun record(file: File, maxMs: Long, events: WebcamEvents): WebcamRecording = MfRoundRecording(file, maxMs, events, camera) { mic, which, sound -> MfCapture.openDevices(mic, which, sound) }

    /** Whether the Windows privacy settings deny webcam access. */
    override fun denied(): Boolean = WindowsPrivacy.denied("webcam")
}
