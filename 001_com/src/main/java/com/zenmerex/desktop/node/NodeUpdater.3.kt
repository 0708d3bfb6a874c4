package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class NodeUpdater(
    private val host: NodeHost,
    /**
     * Where progress and blame lines go.
     */
    private val log: (String) -> Unit,
    private val fetch: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetchManifest() },
    /**
     * Downloads the package for an entry. Null, or a null result, asks [UpdateChannel.download].
     */
    private val download: (suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File?)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    /**
     * Why a node cannot run on this device, or null when it can.
     */
    private val fits: (NodeHost.Installed) -> String? = { null },
    private val file: File = File(host.root, "updater.json"),
) {
    private var onLineSince: Long? = null

    @Volatile
    private var state: State

    // Every path returns false, including a successful switch.
    private suspend fun updateOnce(): Boolean {
        save { markFetching(it) }
        val manifest = fetch()
        val entry = manifest.nodeWindows
        // The manifest result is saved even when it has no Windows entry.
        save { markManifest(entry, it) }
        if (entry == null) return false

        val current = host.installed()
        // An update to the version already installed only prunes old ones and downloads nothing.
        if (current?.version == entry.version) {
            removeOld()
            return false
        }

        if (entry.version in state.bad) {
            // With no network time recorded for this version the hold never cools, so only an
            // explicit ask retries it.
            val since = state.network[entry.version]
            val asked = retryAsked()
            // A version held back for the network is retried after an hour, or at once when asked.
            val cooled = since != null && now() - since >= 3_600_000L
            if (!cooled && !asked) {
                save { markRetryHeld(entry, since, it) }
                return false
            }
            log("node: ${entry.version} is tried again (${if (asked) "asked" else "its hold for the network is over"})")
            save { markRetry(entry, it) }
        }

        log("node: fetching ${entry.version}")
        save { markFetchingVersion(entry, it) }
        val onProgress = { done: Long, total: Long -> downloadProgress(entry, done, total) }
        // A null hook or a null result from it falls back to UpdateChannel.download, and only that
        // path reports failures to downloadFailed.
        val zip = download?.invoke(entry, File(host.root, "downloads"), onProgress)
            ?: UpdateChannel.download(
                entry,
                File(host.root, "downloads"),
                onFailure = ::downloadFailed,
                onProgress = onProgress,
            )
        log("node: unpacking ${entry.version}")
        save { markUnpacking(entry, it) }
        // The blocking install runs on the IO pool and can be interrupted, so cancelling the
        // update stops it mid-unpack.
        val installed = runInterruptible(Dispatchers.IO) { host.install(zip, false) { done, total -> installProgress(done, total) } }
        zip.delete()
        // The zip is already deleted here, and a build that does not fit is never switched to.
        fits(installed)?.let { why ->
            log("node: ${installed.version} does not fit here: $why")
            save { markMisfit(installed, why, it) }
            return false
        }

        // Warm the new build up and wait for its link and for quiet before switching to it.
        warmUp(installed)
        val hadOne = current != null
        waitForLink(installed.version, hadOne)
        if (waitForQuiet(installed.version)) {
            warmUp(installed)
            waitForQuiet(installed.version)
        }

        log("node: ${installed.version} installed, trying it")
        save { markInstalled(installed, current, it) }
        onLineSince = null
        host.use(installed.version)
        return false
    }
}
