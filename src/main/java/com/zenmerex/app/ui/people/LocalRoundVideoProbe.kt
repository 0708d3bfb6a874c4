/*
 * Wraps VideoCovers.of for a local round video file, returning a nullable probe.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File

private fun localRoundVideoProbe(file: File): VideoProbe? = VideoCovers.of(file)
