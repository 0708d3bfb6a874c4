package com.zenmerex.app.ui.video

import java.io.File

/** Открывает видео через платформенный [openVideoEngine]. */
internal object OpenVideoEngine : (File) -> VideoEngine {
    /**
     * As an object of type (File) -> VideoEngine, it can be passed wherever an opener function is
     * expected.
     */
    override fun invoke(file: File): VideoEngine = openVideoEngine(file)
}
