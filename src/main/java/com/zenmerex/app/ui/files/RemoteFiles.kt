package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.moveReplacing
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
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

/**
 * Загрузка удалённого файла (только чтение) с кэшем на устройстве.
 * Повторное открытие — из кэша без сети.
 */
class RemoteFiles(private val dir: File, private val client: () -> HappierClient?) {
    init { dir.mkdirs() }
    private val locks = java.util.concurrent.ConcurrentHashMap<String, Mutex>()
    internal fun accepts(expected: HappierClient): Boolean {
        val actual = client()
        return actual?.let {
            AccountRef.fromCredentials(it.creds) == AccountRef.fromCredentials(expected.creds)
        } ?: expected.isPreview()
    }

    private fun key(t: FileTarget): String {
        val current = client()
        val account = current?.creds?.let(AccountRef::fromCredentials)
        val canonicalScope = t.cacheScope
            ?: account?.let { "${it.id}|${it.server}" }
        val k = listOf(canonicalScope, t.sessionId, t.machineId, t.path, t.cacheVersion).joinToString("|")
        return B64.encUrl(Crypto.sha256(k.encodeToByteArray())).take(32)
    }
    /**
     * Keeping the last 80 characters of the safe name preserves its extension.
     */
    fun cacheFile(t: FileTarget) = File(dir, "${key(t)}-${FileNames.safe(t.name, "._-", Int.MAX_VALUE).takeLast(80)}")

    fun cached(t: FileTarget): File? {
        if (t.media != null) return null
        t.localPath?.let { path -> File(path).takeIf(File::exists)?.let { return it } }
        return cacheFile(t).takeIf { it.exists() && it.length() > 0 }
    }

    // The ready index is keyed without the cache version, so it tracks the latest stored version.
    private fun readyFile(t: FileTarget) = File(dir, "${key(t.copy(cacheVersion = null))}.ready")
    private fun rememberReady(t: FileTarget, file: File) {
        val marker = readyFile(t)
        // The marker is written to a unique temp file and then moved, so readers never see half a
        // marker. The finally block removes the temp file if the move failed.
        val temp = File(marker.path + "." + java.util.UUID.randomUUID() + ".part")
        try {
            temp.writeText(file.name + "\n" + (t.cacheVersion
                ?: "${t.sizeBytes ?: file.length()}:${t.mimeType ?: MediaRefs.mime(t.name)}:seed"))
            moveReplacing(temp, marker, false)
        } finally {
            temp.delete()
        }
    }
    internal fun cachedReady(
        t: FileTarget,
        revisionPrefix: String,
    ): File? {
        val current = client()
        val active = current?.creds?.let(AccountRef::fromCredentials)
        // A scope from another account is rejected. Without an active account the scope is not
        // checked.
        if (t.cacheScope != null && active != null && t.cacheScope != "${active.id}|${active.server}") return null
        runCatching {
            val lines = readyFile(t).readLines()
            // The first line must be a bare file name so the marker can never point outside dir.
            // The second line must match the requested revision.
            if (lines.size >= 2 && File(lines[0]).name == lines[0] && lines[1].startsWith(revisionPrefix)) {
                File(dir, lines[0]).takeIf { it.isFile && it.length() > 0L }?.let { return it }
            }
        }
        // Falls back to the unversioned entry. Its length must equal sizeBytes whenever that is
        // known.
        return cacheFile(t.copy(cacheVersion = null)).takeIf {
            it.isFile && it.length() > 0 && (t.sizeBytes == null || it.length() == t.sizeBytes)
        }
    }
    private fun readerFile(t: FileTarget, message: MessageRef) =
        File(dir, "${key(t.copy(cacheVersion = null))}.source-${B64.encUrl(Crypto.sha256("${message.idKind.name}:${message.id}".encodeToByteArray())).take(32)}")

    internal fun readyVersion(t: FileTarget): String? =
        runCatching { readyFile(t).readLines().getOrNull(1) }.getOrNull()
    internal fun wasReadBy(t: FileTarget, message: MessageRef): Boolean {
        val ready = runCatching { readyFile(t).readLines().take(2) }.getOrNull() ?: return false
        // The reader marker counts only while it matches the current ready lines exactly.
        return ready.size == 2 && runCatching { readerFile(t, message).readLines() == ready }.getOrDefault(false)
    }
    internal fun rememberReader(t: FileTarget, message: MessageRef) {
        val ready = runCatching { readyFile(t).readLines().take(2) }.getOrNull() ?: return
        if (ready.size != 2) return
        val marker = readerFile(t, message)
        val temp = File(marker.path + "." + java.util.UUID.randomUUID() + ".part")
        try {
            temp.writeText(ready.joinToString("\n"))
            moveReplacing(temp, marker, false)
        } finally {
            temp.delete()
        }
    }
    fun seed(t: FileTarget, local: File, message: MessageRef? = null) {
        runCatching {
            local.copyTo(cacheFile(t), overwrite = true); rememberReady(t, cacheFile(t))
            message?.let { rememberReader(t, it) }
        }
    }

    internal fun discard(t: FileTarget) {
        // Files at a local path are never deleted.
        if (t.localPath != null) return
        runCatching { readyFile(t).readLines().firstOrNull()?.takeIf { File(it).name == it }?.let { File(dir, it).delete() } }
        readyFile(t).delete()
        cacheFile(t).delete()
        cacheFile(t.copy(cacheVersion = null)).delete()
    }

    suspend fun get(
        t: FileTarget,
        refresh: Boolean = false,
        onProgress: (Float) -> Unit = {},
    ): File {
        // Downloads of the same key run one at a time, so a second caller waits and then finds the
        // finished file in the cache.
        return locks.getOrPut(key(t)) { Mutex() }.withLock {
            t.cacheScope?.let { scope ->
                client()?.creds?.let { creds ->
                    val active = AccountRef.fromCredentials(creds)
                    // Attachment targets may be verified only by the currently authenticated account.
                    if (scope != "${active.id}|${active.server}") {
                        throw IllegalStateException("Файл другого аккаунта или сервера")
                    }
                }
            }
            // A local path is served even when refresh is requested. Media targets never hit the
            // cache because cached returns null for them.
            if (!refresh || t.localPath != null) cached(t)?.let {
                rememberReady(t, it)
                return it
            }
            val c = client() ?: throw IllegalStateException("Нет подключения к серверу")
            val out = cacheFile(t); val part = File(out.path + ".part")
            withContext(Dispatchers.IO) {
                try {
                    // Progress is reported only when the total size is known, which avoids
                    // dividing by zero.
                    part.outputStream().buffered().use { c.downloadFile(t.sessionId, t.machineId, t.path, it) { done, total ->
                        if (total > 0) onProgress(done.toFloat() / total)
                    } }
                    // If rename fails, the part file is copied over and then removed. On any error
                    // the part file is deleted so a truncated file never becomes the cache entry.
                    if (!part.renameTo(out)) { part.copyTo(out, overwrite = true); part.delete() }
                } catch (e: Exception) { part.delete(); throw e }
            }
            rememberReady(t, out)
            out
        }
    }
}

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
        onCancel = { done(null, true) },
        onKept = { t, kept -> kept.handle?.let { saves?.kept(t, it) } },
        onNotice = { m -> done(m, !m.startsWith("Не ")) },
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
            saves?.step(target, SaveStep(part = 0f))
            lease = acquireMedia(target, remote) { p -> saves?.step(target, SaveStep(part = p)) }
            val file = lease!!.file
            saves?.step(target, SaveStep(part = null, copying = true))
            val what = if (request.askWhere) null else actions.keep(file)
            if (what == null) {
                // Here the outcome comes later, through onCancel or onNotice, so done is not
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
