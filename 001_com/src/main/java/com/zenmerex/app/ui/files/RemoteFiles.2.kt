package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.net.ErrorText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Files of one chat. */
val LocalFileContext = compositionLocalOf { FileContext(null, null, null, null) }

/** Opens a single file target; does nothing unless provided. */
val LocalOpenFile = compositionLocalOf<(FileTarget) -> Unit> { {} }

/** Opens a list of files starting at the given position. Null means no gallery is offered here. */
val LocalOpenGallery = compositionLocalOf<((List<FileTarget>, Int) -> Unit)?> { null }

val LocalRemoteFiles = compositionLocalOf<RemoteFiles?> { null }

/** Save intent for a file. Null when not provided. */
val LocalSaveFile = compositionLocalOf<((FileTarget) -> Unit)?> { null }

/** Send a file on, distinct from saving. Null when not provided. */
val LocalForwardFile = compositionLocalOf<((FileTarget) -> Unit)?> { null }

/** Read access to the chat's saved copies. Null when not provided. */
val LocalSavedCopies = compositionLocalOf<SavedCopyRegistry?> { null }

/** The chat's save queue; `asked` holds the pending requests. Null when not provided. */
val LocalChatSaves = compositionLocalOf<ChatSaves?> { null }

/** Text shown for a copy that is already saved; currently the handle itself. */
fun savedPlace(handle: String, t: FileTarget): String {
    return handle
}

/**
 * Runs one save request: reuses a saved copy that still exists, otherwise acquires the media and
 * either keeps it or opens the save-as picker. The outcome is reported through [onDone].
 */
@Composable
fun SaveFile(
    request: SaveRequest,
    saves: ChatSaves? = null,
    onDone: (notice: String?, ok: Boolean) -> Unit,
) {
    val remote = LocalRemoteFiles.current
    // The long-running effect calls the latest onDone, not the one from its first composition.
    val done by rememberUpdatedState(onDone)
    val target = request.target
    val id = request.id
    var lease by remember(id) { mutableStateOf<MediaLease?>(null) }
    // Closes the lease when the request id changes or the save leaves composition, including while
    // a save-as picker is still open.
    DisposableEffect(id) {
        onDispose {
            lease?.close()
            lease = null
        }
    }
    val actions = rememberFileActions(
        target,
        onClosed = { done(null, true) },
        onKept = { t, kept -> kept.handle?.let { saves?.kept(t, it) } },
        onMessage = { m -> done(m, !m.startsWith("Не ")) },
    )
    LaunchedEffect(id) {
        try {
            // A file saved before is not copied again as long as that copy still exists.
            val prior = if (request.askWhere) null else saves?.savedCopy(target)
            if (prior != null) {
                val alive = withContext(Dispatchers.IO) { actions.savedExists(prior) }
                if (alive) {
                    done("Уже сохранено: ${savedPlace(prior, target)}", true); return@LaunchedEffect
                }
            }
            // Reached with a non-null prior only when that copy no longer exists, so the stale
            // record is dropped before copying again.
            if (prior != null) saves?.forget(target) // the earlier copy is gone
            saves?.step(target, SaveStep(pct = 0f))
            lease = acquireMedia(target, remote) { p -> saves?.step(target, SaveStep(pct = p)) }
            val file = lease!!.file
            saves?.step(target, SaveStep(pct = null, saving = true))
            val what = if (request.askWhere) null else actions.keep(file)
            if (what == null) {
                // Here the outcome comes later, through onClosed or onMessage, so done is not
                // called.
                actions.saveAs(file)
                return@LaunchedEffect
            }
            what.handle?.let { saves?.kept(target, it) }
            done("Сохранено: ${what.where}", true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            done("Не сохранилось: ${ErrorText.of(e)}", false)
        }
    }
}

/**
 * Runs a [SaveFile] for each pending request of the chat; when one ends it is marked finished and
 * its notice, if any, goes to [onNotice].
 */
@Composable
fun ChatSavesHost(saves: ChatSaves, onNotice: (String) -> Unit) {
    saves.asked.toList().forEach { request ->
        key(request.id) {
            SaveFile(request, saves) { notice, ok -> saves.finished(request); notice?.let(onNotice) }
        }
    }
}
