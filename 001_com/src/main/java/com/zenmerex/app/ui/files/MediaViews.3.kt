package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts from the cached probe of an existing local file; otherwise probes a local copy,
 * or leases remote media of at most 20 MiB (unknown size counts as too large) and probes that.
 * Failures leave the probe null.
 */
@Composable
fun rememberVideoProbe(target: FileTarget?, local: File?): VideoProbe? {
    val files = LocalRemoteFiles.current
    // Keyed like the effect below, so a new target or file restarts from its own cached probe
    // instead of keeping the previous one.
    var probe by remember(target?.media, target?.path, local?.path) {
        mutableStateOf<VideoProbe?>(
            local?.takeIf { it.exists() }?.let { VideoCovers.cached(it) }
        )
    }
    LaunchedEffect(target?.media, target?.path, local?.path) {
        // A cached probe needs no further work.
        if (probe != null) return@LaunchedEffect
        probe = runCatching {
            // Prefers the given file, then the target's local path, then the remote cache, and
            // only then leases.
            val localFile = local?.takeIf { it.exists() }
                ?: target?.localPath?.let { File(it) }?.takeIf { it.exists() }
                ?: target?.let { t -> files?.cached(t) }
            when {
                localFile != null ->
                    withContext(Dispatchers.IO) { probeLocalFile(localFile) }
                target == null -> null
                (target.sizeBytes ?: Long.MAX_VALUE) > 20L * 1024 * 1024 -> null
                else -> {
                    // The lease is closed once probing ends, even when probing throws.
                    acquireMedia(target, files).use { lease ->
                        withContext(Dispatchers.IO) { probeLease(lease) }
                    }
                }
            }
        }.getOrNull()
    }
    return probe
}
