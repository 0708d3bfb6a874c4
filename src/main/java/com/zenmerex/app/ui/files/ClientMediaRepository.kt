/*
 * Turns message attachments into FileTargets whose bytes are served through a
 * MediaRepositoryStore, covering sealed blobs, files on this device and files on a remote machine.
 * target() registers each attachment with the store along with callbacks that validate the source,
 * compute a version stamp, force a reload and fetch the bytes. For remote files the version
 * callback and the fetch callback share one TargetRead. Message removals revoke store entries and
 * later message-version changes restore them. Each client gets one repository, kept in a global
 * map and closed when the client's scope completes.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.media.MediaCleanup
import com.zenmerex.app.core.media.MediaRepositoryStore
import com.zenmerex.app.core.media.MediaWorkingDirectory
import com.zenmerex.app.core.model.MessageMediaOrigin
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.RpcException
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import com.zenmerex.app.core.contracts.MediaLease

// Resolves message attachments to files served through a MediaRepositoryStore: sealed blobs,
// local files and files on a remote machine.
class ClientMediaRepository(
    internal val client: HappierClient,
    private val dir: File,
    scope: CoroutineScope,
    private val otherRoots: () -> List<File> = { emptyList() },
) {
    // Derived from the client's credentials; its id and server also scope the remote cache in
    // target().
    private val account = AccountRef.fromCredentials(client.creds)
    private val workspace = MediaWorkingDirectory(dir)
    internal val opened = workspace.directory
    // The store is given a thumbnail maker that it calls with a source file, a target file and an
    // edge size.
    val store = MediaRepositoryStore(account, opened) { source, target, edge -> prepareMediaThumbnail(source, target, edge) }
    // Built only on first use, when target() is not handed a RemoteFiles that accepts this client.
    private val remote by lazy { RemoteFiles(File(dir, "remote")) { client } }

    // One mutex per "machine|parent" key, so concurrent stats of the same directory wait on a
    // single fsList call instead of each issuing one.
    private val statLocks = ConcurrentHashMap<String, Mutex>()
    // Keyed like statLocks; the value pairs the listing time in milliseconds with the entries.
    private val stats = ConcurrentHashMap<String, Pair<Long, List<HappierClient.FsEntry>>>()

    // Ask the machine once per parent directory; a listing younger than one second is reused
    // unless a refresh is asked for.
    internal suspend fun stat(target: FileTarget, refresh: Boolean = false): HappierClient.FsEntry? {
        // A path with no parent yields null without asking the machine.
        val parent = RemotePath.parent(target.path) ?: return null
        val key = target.machineId + "|" + parent
        return statLocks.getOrPut(key) { Mutex() }.withLock {
            // With a listing stored at t=1000 ms, a call at 1800 reuses it and a call at 2000
            // lists again; refresh=true always lists again.
            val old = stats[key]?.takeIf { !refresh && System.currentTimeMillis() - it.first < 1_000L }
            val entries = old?.second ?: client.fsList(target.machineId, parent).also {
                stats[key] = System.currentTimeMillis() to it
            }
            // Paths are compared after normalising, and case-insensitively only when the target
            // path is a Windows path.
            entries.firstOrNull {
                RemotePath.norm(it.path).equals(
                    RemotePath.norm(target.path),
                    ignoreCase = RemotePath.isWindows(target.path),
                )
            }
        }
    }

    // Written by close() and read by targetValidate(), possibly on other threads.
    @Volatile
    private var closed = false
    // Handles in this set bypass the cached copy in targetRemoteRead; the reload callback in
    // target() adds to it.
    internal val reloading = ConcurrentHashMap.newKeySet<AttachmentHandle>()
    // Last known address of each message, recorded by target(), so that removed() can map relay
    // and local ids back to refs.
    private val resolved = ConcurrentHashMap<MessageRef, MessageAddress>()
    // Messages reported as removed; a MediaBinding is unavailable while its source is in this set.
    internal val revoked = ConcurrentHashMap.newKeySet<MessageRef>()

    // Guards revoking and restoring of message sources.
    private val changeLock = Any()

    init {
        // Leftover files of earlier runs are removed off the main thread.
        scope.launch(Dispatchers.IO) {
            // Other roots are cleaned too, skipping dir, which workspace has just handled.
            workspace.cleanOrphans()
            otherRoots().filter { it != dir && it.isDirectory }.forEach {
                MediaWorkingDirectory.cleanOrphans(it)
            }
        }
        // Read before launching the collector, so that changes made in between are still diffed.
        val initial = client.messageChanges.versions.value
        scope.launch {
            var previous = initial
            client.messageChanges.versions.collect { current ->
                val changed = previous.keys.intersect(current.keys).filter {
                    previous.getValue(it) != current.getValue(it)
                }
                previous = current
                changed.forEach { restored(it) }
            }
        }
    }

    // Revokes and invalidates every resolved message in the session whose relay id or local id is
    // among the removed ones.
    internal fun removed(removed: MessageChanges.Removed) {
        synchronized(changeLock) {
            resolved.filter { (ref, address) ->
                ref.chat.id == removed.sessionId &&
                    (address.relayId in removed.ids || address.localId in removed.localIds)
            }.keys.forEach {
                revoked.add(it)
                store.invalidateNow(it)
            }
        }
    }

    // Clears revocation for every message of the chat and invalidates it so it is read again.
    // Listeners are notified after the lock is released.
    internal fun restored(chat: String) {
        synchronized(changeLock) {
            revoked.filter { it.chat.id == chat }.forEach {
                store.invalidateNow(it)
                revoked.remove(it)
            }
        }
        store.notifyChanges()
    }

    // Version stamp of the file behind an attachment: size and modification time for files,
    // empty for anything that is not a remote attachment.
    private suspend fun targetFileVersion(
        origin: MessageMediaOrigin?, handle: AttachmentHandle, transport: RemoteFiles,
        scopedBase: FileTarget, version: String, source: MessageRef, current: FileTarget,
        read: Ref.ObjectRef<TargetRead?>,
    ): String = when (origin) {
        is MessageMediaOrigin.Sealed -> ""
        is MessageMediaOrigin.Remote -> {
            // An existing local file is stamped as "size:mtime". Failing that, a remote path is
            // stamped through targetRemoteRead, whose result is kept for targetRead. With neither,
            // FileNotFoundException is thrown.
            origin.attachment.localPath?.let { File(it).takeIf(File::isFile) }
                ?.let { "${it.length()}:${it.lastModified()}" }
                ?: origin.attachment.path?.let { targetRemoteRead(handle, transport, scopedBase, version, source, current).also { read.element = it }.stamp }
                ?: throw FileNotFoundException()
        }
        null -> ""
    }

    // Decides whether the cached ready copy may be served, using a fresh listing of the parent
    // directory. A reloading handle never uses the cache.
    internal suspend fun targetRemoteRead(
        handle: AttachmentHandle, transport: RemoteFiles, scopedBase: FileTarget, version: String,
        source: MessageRef, current: FileTarget,
    ): TargetRead {
        val force = handle in reloading
        val ready = if (force) null else targetCachedRemote(transport, scopedBase, version)
        // The cache stores version plus stamp, so stripping version leaves the stamp:
        // "10:image/png:" + "10:5" becomes "10:5".
        val cachedStamp = transport.readyVersion(scopedBase)?.removePrefix(version).orEmpty()
        // A source that has read the ready copy before keeps getting it, without contacting the
        // machine.
        if (ready != null && transport.wasReadBy(scopedBase, source)) {
            // This source has already read the ready copy, so it keeps getting it.
            return TargetRead(ready, null, cachedStamp)
        }
        return try {
            val entry = stat(current, refresh = true) ?: throw FileNotFoundException(current.name)
            val stamp = "${entry.size}:${entry.modified}"
            // The ready copy is used only when its stored version equals version plus the fresh
            // stamp. Otherwise the copy is null and the file must be fetched.
            val current = ready?.takeIf { transport.readyVersion(scopedBase) == version + stamp }
                ?.also { transport.rememberReader(scopedBase, source) }
            TargetRead(current, entry, stamp)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // When the machine can't be reached, a ready copy is still served.
            val machineAway = e is RpcException && e.code in setOf("machine_not_found", "RPC_METHOD_NOT_AVAILABLE")
            // Offline means the machine is unknown or lacks the method, or the error is transient
            // and is not a missing-file error.
            val offline = machineAway || e !is FileNotFoundException && !FileErrors.isMissing(e) &&
                SendErrors.classify(e) == SendFailure.Transient
            if (ready != null && offline) {
                transport.rememberReader(scopedBase, source)
                TargetRead(ready, null, cachedStamp)
            } else throw e
        }
    }

    internal data class TargetRead(val ready: File?, val entry: HappierClient.FsEntry?, val stamp: String)

    private fun targetCachedRemote(transport: RemoteFiles, scopedBase: FileTarget, version: String): File? {
        return transport.cachedReady(scopedBase, version)
    }

    // Once closed, every validation fails with ScopeMismatch before the source's own check runs.
    internal fun targetValidate(sourceValidation: () -> ActionFailure?): ActionFailure? =
        if (closed) ActionFailure(ActionFailureKind.ScopeMismatch, "Аккаунт отключён") else sourceValidation()

    // Serves a readable local file first, then the ready copy found by the last version check.
    private fun targetRead(
        origin: MessageMediaOrigin?, read: Ref.ObjectRef<TargetRead?>, base: FileTarget,
    ): suspend () -> File = {
        (origin as? MessageMediaOrigin.Remote)?.attachment?.localPath?.let(::File)?.takeIf(File::isFile)
            ?: read.element?.ready
            ?: throw FileNotFoundException(base.name)
    }

    // Returns null when the handle has no source, the message does not resolve to Completed, or
    // the message has no attachment with this handle.
    fun target(
        contents: SessionMessageContents, handle: AttachmentHandle, files: RemoteFiles? = null,
        note: String? = null,
    ): FileTarget? {
        val source = handle.source ?: return null
        contents.mediaAddress(handle)?.let { address ->
            resolved[source] = address
        }
        val message = (contents.resolveNow(source) as? ActionOutcome.Completed)?.value
                ?: return null
        val renderAttachment = message.attachments
        val attachment = renderAttachment.firstOrNull { it.handle == handle } ?: return null
        val origin = (contents.mediaOrigin(handle) as? ActionOutcome.Completed)?.value
        // Size and MIME type, plus the blob's sha256 for sealed media; for example "10:image/png:"
        // for a remote file.
        val version = "${attachment.sizeBytes}:${attachment.mimeType}:" + when (origin) {
            is MessageMediaOrigin.Remote -> ""
            is MessageMediaOrigin.Sealed -> origin.file.sha256.orEmpty()
            null -> ""
        }
        val sourceFreshness = contents.mediaValidation(handle)
        // Picks a machine target when both a machine and a path exist, a "local" target when only
        // a local path exists, and otherwise a synthetic "media:" target.
        val base = when (origin) {
            is MessageMediaOrigin.Remote -> {
                val item = origin.attachment
                val machine = handle.scope.machineId
                val path = item.path
                when {
                    machine != null && path != null -> FileTarget(
                        machine, path, source.chat.id, attachment.name, attachment.sizeBytes,
                        mimeType = attachment.mimeType,
                    )
                    else -> item.localPath?.let {
                        FileTarget("local", it, name = attachment.name, sizeBytes = attachment.sizeBytes, localPath = it, mimeType = attachment.mimeType)
                    }
                }
            }
            else -> null
        } ?: FileTarget("media", "media:${handle.id}", source.chat.id, attachment.name, attachment.sizeBytes, note = note, mimeType = attachment.mimeType)
        // Each part is length-prefixed, so path "ab" with no local path gives "remote:2:ab4:null",
        // which no other pair of parts can produce.
        val originKey = when (origin) {
            is MessageMediaOrigin.Remote -> "remote:" + listOf(origin.attachment.path, origin.attachment.localPath).joinToString("") {
                val text = it.toString()
                "${text.length}:$text"
            }
            is MessageMediaOrigin.Sealed -> "sealed:${origin.file.blob}:" + B64.encUrl(Crypto.sha256(origin.file.key.encodeToByteArray()))
            null -> "missing:${handle.id}"
        }
        val freshness = version
        // Prefers the caller's RemoteFiles when it accepts this client.
        val transport = files?.takeIf { it.accepts(client) } ?: remote
        // Scoping by account id and server keeps cached copies of different accounts apart.
        val plan = base.copy(cacheScope = account.id + "|" + account.server)
        // Filled by the version callback and read by the fetch callback, so both act on the same
        // listing.
        val read = Ref.ObjectRef<TargetRead?>()
        // The arguments are: source validation, deletion of the sealed temp file, version
        // stamping, reload (which marks the handle and discards the cached copy), two flags, and
        // the fetch. The first flag is true unless the file is remote without a path; the second
        // is true unless it is remote with a path.
        store.register(
            attachment, originKey, freshness,
            { targetValidate(sourceFreshness) },
            { sealed -> if (origin is MessageMediaOrigin.Sealed) sealed.delete() },
            { targetFileVersion(origin, handle, transport, plan, version, source, base, read) },
            { reloading.add(handle); transport.discard(plan) },
            origin !is MessageMediaOrigin.Remote || origin.attachment.path != null,
            origin !is MessageMediaOrigin.Remote ||
                origin.attachment.path == null,
            { targetFetch(origin, read.element, base, plan, version, transport, handle, source, sourceFreshness) },
        )
        // The binding reports available only while the repository is open, the source validates
        // and the message is not revoked.
        return base.copy(
            note = note ?: base.note,
            media = MediaBinding(store, handle, freshness, attachment.kind) {
                targetValidate(sourceFreshness) == null && source !in revoked
            },
        )
    }

    internal fun close(waitForCleanup: Boolean = true) {
        // Set first, so that validations starting during revocation already fail.
        closed = true
        store.revokeAll()
        // Cleanup runs inline or, when the caller must not wait, through MediaCleanup.
        if (waitForCleanup) workspace.close() else MediaCleanup.launch {
            workspace.close()
        }
    }
}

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
    // Bound media goes through its repository, optionally invalidated first. A thumbnail request
    // goes through thumbnail with maxEdgePx.
    target.media?.let { media ->
        if (refresh) media.repository.invalidate(media.handle)
        val outcome = if (thumbnail) media.repository.thumbnail(media.handle, maxEdgePx)
        else media.repository.materialize(media.handle)
        return outcome.leaseOrThrow()
    }
    val path = target.localPath?.let { java.io.File(it) }
    // An existing local file is used directly. Otherwise the file is fetched through files; with
    // no files, or a null result, this fails.
    val file = if (path != null && path.isFile) path
    else files?.get(target, refresh, onProgress)
        ?: error("Файл недоступен")
    return object : MediaLease {
        override val file = file
        // The lease wraps the file without owning it.
        override fun close() { /* nothing to release */ }
    }
}

/**
 * Guarded by synchronizing on the map itself, both in the getter and in the completion handler.
 */
private val clientRepositories = HashMap<HappierClient, ClientMediaRepository>()

/** The client's media repository: made on first use under the client's cache directory, fed its
 *  message removals and closed when the client stops. */
val HappierClient.mediaRepository: ClientMediaRepository
    get() = synchronized(clientRepositories) {
        clientRepositories.getOrPut(this) {
            // Falls back to a directory under java.io.tmpdir when the client has no cache
            // directory.
            val root = File(cacheDir ?: File(System.getProperty("java.io.tmpdir"), "zenmerex-media"), "media-files")
            ClientMediaRepository(this, root, scope).also { repository ->
                scope.launch { messageChanges.removed.collect { repository.removed(it) } }
                // When the client's job completes, the entry is dropped and the repository closes
                // without waiting for cleanup.
                scope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion {
                    synchronized(clientRepositories) { clientRepositories.remove(this) }
                    repository.close(waitForCleanup = false)
                }
            }
        }
    }
