@file:JvmName("MediaViewsKt")

package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.video.VideoProbe

private fun rememberedVideoProbe(probeState: MutableState<VideoProbe>): VideoProbe = probeState.value

private fun setRememberedVideoProbe(probeState: MutableState<VideoProbe>, probe: VideoProbe) {
    probeState.value = probe
}

internal fun rememberedMediaLease(leaseState: MutableState<MediaLease?>): MediaLease? = leaseState.value

internal fun setRememberedMediaLease(leaseState: MutableState<MediaLease?>, lease: MediaLease?) {
    leaseState.value = lease
}

private fun roundThumbProbe(probeState: MutableState<VideoProbe>): VideoProbe = probeState.value

private fun setRoundThumbProbe(probeState: MutableState<VideoProbe>, probe: VideoProbe) {
    probeState.value = probe
}

private fun isVisualKind(kind: AttachmentKind): Boolean =
    kind == AttachmentKind.Image || kind == AttachmentKind.Video

// Resolves a markdown image URL to one of the message's pictures: a unique name match first,
// then a name match whose target path ends with the URL's path, then any name match.
private fun findMessagePicture(
    pictures: List<AttachmentDescriptor>,
    targets: Map<AttachmentHandle, FileTarget>,
    url: String,
): Pair<AttachmentDescriptor, FileTarget>? {
    if (MarkdownImages.isWeb(url)) return null
    // Wrapping the URL as markdown image syntax lets the shared parser pull out the path; the raw
    // URL is used when it finds none.
    val path = MediaRefs.extract("![]($url)").firstOrNull() ?: url
    val name = RemotePath.name(path)
    // Only pictures that have a target qualify, so the non-null assertions below cannot throw.
    val named = pictures.filter { it.name.equals(name, ignoreCase = true) && targets[it.handle] != null }
    // Strips a leading "~" then "." and unifies separators, so "~/docs/a.png" becomes
    // "/docs/a.png", which matches a target at "/home/u/docs/a.png".
    val tail = path.removePrefix("~").removePrefix(".").replace('\\', '/')
    val descriptor = named.singleOrNull()
        ?: named.firstOrNull { targets[it.handle]!!.path.replace('\\', '/').endsWith(tail) }
        ?: named.firstOrNull()
        ?: return null
    return descriptor to targets[descriptor.handle]!!
}

private fun isImageRef(attachment: AttachmentRef): Boolean =
    attachment.mimeType?.startsWith("image/") == true ||
        MediaRefs.kind(attachment.name) == FileKind.Image

private fun isVideoRef(attachment: AttachmentRef): Boolean =
    !isImageRef(attachment) && MediaRefs.isVideo(attachment.name, attachment.mimeType)

// Mounts the target's media while it is ready and releases it when the effect leaves.
private fun DisposableEffectScope.mountPresentedMedia(
    ready: Boolean,
    target: FileTarget?,
    owner: PresentedMedia?,
    validNowState: State<() -> Boolean>,
): DisposableEffectResult {
    val mounted: AutoCloseable? = if (ready) {
        // The callback reads the state on every check, so it sees the latest validity lambda
        // without remounting.
        target?.media?.handle?.let { handle -> owner?.mount(handle) { validNowState.value.invoke() } }
    } else {
        null
    }
    return onDispose { mounted?.close() }
}

private fun DisposableEffectScope.releaseMediaThumbLease(leaseState: MutableState<MediaLease?>): DisposableEffectResult =
    onDispose {
        // Clearing after closing leaves no closed lease in the state for a later read.
        leaseState.value?.close()
        leaseState.value = null
    }
