/*
 * Acquires a media lease for a photo target, asking acquireMedia for a raster result with maxPixel
 * 1280.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.acquireMedia

private suspend fun acquirePhotoLease(mediaTarget: FileTarget): MediaLease =
    acquireMedia(mediaTarget, null, raster = true, maxPixel = 1280)
