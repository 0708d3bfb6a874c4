package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.contracts.MediaLease
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Resolves a media file for a target, keeps its lease, and starts fetching it when needed.
 */
@Composable
fun rememberMediaFile(
    target: FileTarget?,
    local: File?,
    fetchMax: Long = 20L * 1024 * 1024,
): MediaFileState {
    val remoteFiles = LocalRemoteFiles.current
    val bridge = target?.media
    val targetPath = target?.path
    val localPath = local?.path
    // Initial file prefers the existing local file, then the target's local path, then the remote
    // cache.
    val state = remember(bridge, targetPath, localPath) {
        MediaFileState(
            initial = local?.takeIf { it.exists() }
                ?: target?.localPath?.let { File(it).takeIf(File::exists) }
                ?: target?.let { remoteFiles?.cached(it) },
        )
    }
    // The lease is keyed on the target like `state` above and is released when the
    // target changes or the view leaves composition.
    var lease by remember(bridge, targetPath) { mutableStateOf<MediaLease?>(null) }

    DisposableEffect(bridge, targetPath) {
        onDispose {
            lease?.close()
            lease = null
        }
    }

    // Re-runs when `state` is recreated for new keys or when `asked` changes.
    LaunchedEffect(state, state.asked) {
        val value = state.file
        if (value != null) {
            return@LaunchedEffect
        }
        val resolved = target ?: return@LaunchedEffect
        // Before any request, files larger than `fetchMax` (20 MiB = 20,971,520 bytes by default)
        // are not fetched; an unknown size counts as Long.MAX_VALUE, so it is skipped too.
        if (state.asked == 0 && (resolved.sizeBytes ?: Long.MAX_VALUE) > fetchMax) {
            return@LaunchedEffect
        }
        state.loading = true
        state.failed = false
        // runCatching also catches cancellation; it is rethrown so a cancelled effect is not
        // marked as failed.
        runCatching { acquireMedia(resolved, remoteFiles) }
            .onSuccess { acquired ->
                // Release the previous lease before storing the new one.
                lease?.close()
                lease = acquired
                state.file = acquired.file
            }
            .onFailure { failure ->
                if (failure is CancellationException) throw failure
                state.failed = true
            }
        state.loading = false
    }
    return state
}
