/*
 * Loads a people photo as an ImageBitmap, reading bytes either from a leased local file or from
 * the client, and keeping GIF frames when the reference is a GIF.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.GifPictures
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.acquireMedia
import kotlin.jvm.internal.Ref

private suspend fun loadPeoplePhotoImage(
    mediaTarget: FileTarget?,
    ref: PeopleFiles.Ref,
    requireMedia: Boolean,
    client: HappierClient,
    sessionId: String,
    frames: Ref.ObjectRef<com.zenmerex.app.ui.GifPictures?>,
    memoKey: String,
    leaseState: MutableState<MediaLease?>,
): ImageBitmap {
    val bytes = if (mediaTarget != null) {
        // The lease is stored in leaseState so its owner can close it later, and raster is
        // requested only for non-GIF references.
        leaseState.value = acquireMedia(mediaTarget, null, raster = !ref.isGif, maxPixel = 1280)
        leaseState.value!!.file.readBytes()
    } else {
        // Without a local target, a call that requires media fails with IllegalStateException
        // instead of fetching from the client.
        check(!requireMedia) { "Сообщение недоступно" }
        client.peopleFile(sessionId, ref)
    }
    if (ref.isGif) frames.element = GifPictures.load(memoKey, bytes, 480)
    // The first frame held in frames.element is used; if that is null or has no frames, the bytes
    // are decoded with limit 1280.
    return frames.element?.frames?.firstOrNull() ?: decodeImageBytes(bytes, 1280)
}
