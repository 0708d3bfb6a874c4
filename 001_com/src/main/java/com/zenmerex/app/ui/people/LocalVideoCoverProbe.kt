/*
 * Gets a cover probe for a local video file through VideoCovers.of.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File

private fun localVideoCoverProbe(file: File): VideoProbe = VideoCovers.of(file)
