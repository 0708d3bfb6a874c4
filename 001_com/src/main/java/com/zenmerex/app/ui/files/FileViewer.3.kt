package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The content of one pager page. Loads the file while the page is active or next to the active
 * one, and shows an error with retry, a loading indicator, or the viewer that fits the file kind.
 */
@Composable
private fun ViewerContent(
    target: FileTarget,
    page: ViewerPage,
    files: RemoteFiles,
    load: (suspend (FileTarget, Boolean) -> File)?,
    active: Boolean,
    near: Boolean = false,
    onZoom: (Boolean) -> Unit,
    onOpen: (File) -> Unit,
    onSave: () -> Unit,
    onForward: (() -> Unit)? = null,
    videoKey: String = "",
    onClose: () -> Unit = {},
    turn: Int = 0,
    onOutside: (() -> Unit)? = null,
) {
    // Images and videos sit on a dark background, so text and buttons over them use white.
    val dark = target.kind == FileKind.Image || target.kind == FileKind.Video
    // Repository changes can invalidate the lease this page holds.
    val mediaVersion = target.media?.repository?.changes?.collectAsState()?.value
    LaunchedEffect(mediaVersion) {
        if (page.lease?.valid == false) {
            // Release the stale lease and load the page again.
            page.lease?.close()
            page.lease = null
            page.file = null
            page.reload++
        }
    }
    // A failed page is retried when it becomes active, unless the file is missing.
    LaunchedEffect(active) {
        // Raising attempt restarts the load effect with a forced fresh load.
        if (active && page.error != null && !page.missing) page.attempt++
    }

    // Keying on active || near rather than on each flag means moving between the active and
    // neighbouring state does not restart a load in progress.
    LaunchedEffect(target, page.attempt, active || near, page.reload) {
        // An invalid lease is released even when the page is far away, so it is not held until the
        // page comes back.
        if (page.lease?.valid == false) {
            page.lease?.close()
            page.lease = null
            page.file = null
        }
        if (!active && !near) return@LaunchedEffect
        // A new attempt forces a fresh load even if a file is already in hand.
        val forced = page.attempt > page.invalidatedAttempt
        if (page.file != null && !forced) return@LaunchedEffect
        if (forced) page.invalidatedAttempt = page.attempt
        // Clearing the error first lets the loading indicator show during the new load.
        page.error = null
        page.missing = false
        try {
            // The field is cleared before the old lease is closed, so a failing close or load
            // never leaves a closed lease on the page.
            page.lease.also { page.lease = null }?.close()
            page.lease = load?.let { loader ->
                val file = loader(target, forced)
                // A file loaded by the caller has nothing to release.
                object : MediaLease {
                    override val file: File = file
                    override val valid: Boolean = true
                    override fun close() {}
                }
            } ?: acquireMedia(
                target,
                files,
                forceFresh = forced,
                onProgress = { page.progress = it },
            )
            // Both branches above produce a lease, so it is non-null here.
            page.file = page.lease!!.file
            // The lease may have been invalidated while it was being acquired.
            if (!page.lease!!.valid) {
                // Bumping reload restarts this effect, which then releases the invalid lease and
                // loads again.
                page.reload++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            page.error = FileErrors.text(e, target)
            page.missing = FileErrors.isMissing(e)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val f = page.file
        // The error is checked first, so a failed reload shows the error instead of the file from
        // the previous lease.
        when {
            page.error != null -> {
                Column(
                    Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(
                        page.error!!,
                        color = if (dark) Color.White else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val revealer = rememberRevealer()
                    val colors = ButtonDefaults.textButtonColors(
                        contentColor = if (dark) Color.White
                        else MaterialTheme.colorScheme.primary,
                    )
                    // The button appears only when a revealer exists and can name a folder for
                    // this target.
                    if (revealer != null && revealer.folderFor(target) != null) {
                        TextButton(
                            onClick = { revealer.revealFolder(target) },
                            colors = colors,
                        ) { AppText(LocalStrings.current.revealInFolder) }
                    }
                    TextButton(
                        onClick = { page.attempt++ },
                        colors = colors,
                    ) { AppText(LocalStrings.current.retry) }
                }
            }

            f == null -> {
                Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Zero progress means none has been reported yet, so an indeterminate spinner
                    // is shown instead.
                    if (page.progress > 0f) {
                        LinearProgressIndicator({ page.progress }, Modifier.width(200.dp))
                    } else {
                        CircularProgressIndicator()
                    }
                    Spacer(Modifier.size(8.dp))
                    AppText(
                        "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0444\u0430\u0439\u043b\u2026",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (dark) Color.White.copy(alpha = 0.8f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            else -> when (target.kind) {
                FileKind.Image -> ZoomableImage(f, onZoom, turn, onOutside)
                FileKind.Video -> VideoPage(
                    target,
                    videoKey,
                    page,
                    f,
                    active,
                    onClose,
                    onOutside,
                )

                FileKind.Pdf -> PdfPages(f) { onOpen(f) }
                FileKind.Markdown -> TextContent(f, markdown = true)
                FileKind.Text -> TextContent(f, markdown = false)
                FileKind.Other -> OtherFile(f, target, { onOpen(f) }, onSave, onForward)
            }
        }
    }
}
