package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.MediaLease

import java.io.File

/** Unwraps a completed outcome into its [MediaLease]; unavailable or failed outcomes throw [MediaReadException]. */
internal fun ActionOutcome<MediaLease>.leaseOrThrow(): MediaLease = when (this) {
    is ActionOutcome.Completed -> value
    is ActionOutcome.Unavailable -> throw MediaReadException(reason)
    is ActionOutcome.Failed -> throw MediaReadException(reason)
    else -> error("Файл недоступен")
}

/** Uniform [MediaLease] access: bound media goes through its repository, an existing local file is used
 *  directly, anything else is fetched through [RemoteFiles]. */
internal suspend fun acquireMedia(
    target: FileTarget,
    files: RemoteFiles?,
    thumbnail: Boolean = false,
    refresh: Boolean = false,
    maxEdgePx: Int = 480,
    onProgress: (Float) -> Unit = {},
): MediaLease {
    // Bound media always wins: local path and RemoteFiles are never consulted for it, and refresh
    // drops the repository's cached handle before reading.
    target.media?.let { media ->
        if (refresh) media.repository.invalidate(media.handle)
        val outcome = if (thumbnail) media.repository.thumbnail(media.handle, maxEdgePx)
        else media.repository.materialize(media.handle)
        return outcome.leaseOrThrow()
    }
    val path = target.localPath?.let { java.io.File(it) }
    // A local path is used only when it names an existing regular file. Otherwise the file comes
    // from RemoteFiles, and a null files or null result ends in an error.
    val file = if (path != null && path.isFile) path
    else files?.get(target, refresh, onProgress)
        ?: error("Файл недоступен")
    // This function does not own the file it wraps, so closing the lease releases nothing.
    return object : MediaLease {
        override val file = file
        override fun close() { /* nothing to release */ }
    }
}
