/*
 * Keeps local copies of one account's attachments under a directory and hands them out as leases
 * that stop working once their message, handle or validation check fails. A handle is registered
 * first with its fetch, version and validation callbacks. materialize then fetches the source and
 * stages it in a ".part" file before publishing it as a Copy, and thumbnail renders a preview of
 * such a copy as its own cached entry. One monitor guards all maps, and a Flight mutex per key
 * makes concurrent requests for the same key run one at a time. Invalidation bumps epochs that
 * in-flight work checks before publishing, revokes matching leases, deletes copies left without
 * owners and increments the changes flow.
 */
package com.zenmerex.app.core.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.contracts.MediaRepository
import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.platform.moveReplacing
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * When thumbnailer is given, it renders source into target within the pixel edge and returns false
 * when it cannot. Without it, thumbnail returns the full file.
 */
class MediaRepositoryStore(
    private val account: AccountRef,
    private val dir: File,
    private val thumbnailer: (suspend (source: File, target: File, pixels: Int) -> Boolean)? = null
) : MediaRepository {
    /**
     * Holds what register captured for one handle. Handles registered with the same account,
     * scope, machine, origin and revision get the same key, so they share one Copy.
     */
    private data class Registration(
        val descriptor: AttachmentDescriptor,
        val key: String,
        val validate: () -> ActionFailure?,
        val disposeSource: (File) -> Unit,
        val version: suspend () -> String,
        val onInvalidate: () -> Unit,
        val cacheFirst: Boolean,
        val checkVersionAfter: Boolean,
        val fetch: suspend () -> File
    )

    /**
     * One cached file. owners are the handles that pinned it, and it stays on disk through
     * invalidation while any owner is left. leases keep trim from deleting it. stableKey is the
     * key plus the version it was fetched at, or the thumbnail key.
     */
    private class Copy(
        val file: File,
        val stableKey: String,
        val mimeType: String?,
        val owners: MutableSet<AttachmentHandle> = HashSet(),
        val leases: MutableSet<Lease> = HashSet()
    ) {
        /**
         * Refreshed on every pin; trim drops copies with the smallest value first.
         */
        var usedAt: Long = System.currentTimeMillis()
    }

    /**
     * A caller's view of a Copy. It is usable only while it is not closed, not revoked by
     * invalidation, and the registration's validate still returns null.
     */
    private class Lease(
        private val copy: Copy,
        val handle: AttachmentHandle,
        private val validate: () -> ActionFailure?,
        private val release: (Lease) -> Unit
    ) : MediaLease {
        @Volatile var closed = false
        @Volatile var revoked = false

        override val valid: Boolean get() = !closed && !revoked && validate() == null
        override val file: File get() {
            // Throws IllegalStateException once the lease is invalid, so callers must handle that
            // even after checking valid earlier.
            check(valid) { "Файл больше недоступен" }
            return copy.file
        }
        override fun close() {
            if (!closed) {
                closed = true
                // release removes this lease from its copy under the store lock, after which trim
                // may delete the file.
                release(this)
            }
        }
    }

    private val lock = Any()
    /**
     * Invalidation keeps these entries; only revokeAll clears them.
     */
    private val registrations = HashMap<AttachmentHandle, Registration>()
    /**
     * Keyed by the registration key for originals and by the "thumbnail:" key for previews.
     */
    private val copies = HashMap<String, Copy>()
    /**
     * Per-message invalidation counter; together with fileEpochs it forms the stamp that
     * materialize compares before publishing.
     */
    private val epochs = HashMap<MessageRef, Long>()
    /**
     * The MIME type recorded when a copy is pinned for the handle; it takes precedence over the
     * descriptor's type.
     */
    private val resolvedTypes = HashMap<AttachmentHandle, String>()
    private val fileEpochs = HashMap<AttachmentHandle, Long>()
    /**
     * users counts callers waiting on or holding the mutex, so the map entry can be removed once
     * nobody uses it.
     */
    private class Flight(val mutex: Mutex = Mutex(), var users: Int = 0)
    private val flights = HashMap<String, Flight>()
    /**
     * A bare counter: every invalidation, revokeAll and notifyChanges increments it, so observers
     * only react to it changing.
     */
    private val _changes = MutableStateFlow(0L)
    override val changes: StateFlow<Long> = _changes

    override fun mimeType(handle: AttachmentHandle): String? =
        synchronized(lock) { resolvedTypes[handle] ?: registrations[handle]?.descriptor?.mimeType }

    // Parts are length-prefixed so that different values cannot join into the same key.
    internal fun register(
        descriptor: AttachmentDescriptor,
        origin: String,
        revision: String,
        validate: () -> ActionFailure?,
        disposeSource: (File) -> Unit = {},
        version: suspend () -> String = { "" },
        onInvalidate: () -> Unit = {},
        cacheFirst: Boolean = true,
        checkVersionAfter: Boolean = true,
        fetch: suspend () -> File
    ) {
        val h = descriptor.handle
        // Throws IllegalArgumentException when the handle's scope belongs to another account or
        // server.
        require(h.scope.accountId == account.id && h.scope.server == account.server)
        // Chat scopes use the chat id; any other scope is cast to Draft and uses its draftId.
        val scopeId = (h.scope as? MediaScope.Chat)?.chat?.id ?: (h.scope as MediaScope.Draft).draftId
        // For example, parts "ab","c" give "2:ab1:c", while "a","bc" give "1:a2:bc".
        val key = listOf(account.id, account.server, scopeId, h.scope.machineId, origin, revision)
            .joinToString("") { val part = it.toString(); "${part.length}:$part" }
        synchronized(lock) {
            // Registering a handle again replaces its earlier registration.
            registrations[h] = Registration(descriptor, key, validate, disposeSource, version, onInvalidate, cacheFirst, checkVersionAfter, fetch)
        }
    }

    private fun failure(kind: ActionFailureKind, text: String) =
        ActionOutcome.Unavailable(ActionFailure(kind, text))

    // Runs [read] on the IO dispatcher; a lease it produced is closed if the caller is cancelled before receiving it.
    private suspend fun leaseIo(read: suspend () -> ActionOutcome<MediaLease>): ActionOutcome<MediaLease> {
        // If cancellation surfaces after read returned Completed, the caller never receives the
        // lease, so it is closed here.
        var published: MediaLease? = null
        return try {
            withContext(Dispatchers.IO) {
                read().also { if (it is ActionOutcome.Completed) published = it.value }
            }
        } catch (e: CancellationException) {
            published?.close()
            throw e
        }
    }

    override suspend fun materialize(handle: AttachmentHandle): ActionOutcome<MediaLease> = leaseIo {
        // A handle that was never registered, or was cleared by revokeAll, yields NotFound.
        val r = synchronized(lock) { registrations[handle] } ?: return@leaseIo failure(ActionFailureKind.NotFound, "Файл недоступен")
        val validation = r.validate(); if (validation != null) return@leaseIo ActionOutcome.Unavailable(validation)
        val key = r.key
        // Taken before fetching. Any invalidation in the meantime changes the stamp, and the
        // fetched file is then discarded.
        val before = synchronized(lock) { stamp(handle) }

        fun unchanged(): Boolean = synchronized(lock) { stamp(handle) == before }

        // users is incremented under the lock before waiting, so the cleanup in finally never
        // drops a flight that another caller still holds.
        val flight = synchronized(lock) { flights.getOrPut(key) { Flight() }.also { it.users++ } }
        try {
            // A second caller for the same key waits here and normally finds the first caller's
            // copy already cached.
            flight.mutex.withLock {
                // Without cacheFirst the version is asked before a cached copy may be reused.
                val version = if (r.cacheFirst) null else r.version()
                synchronized(lock) {
                    // With cacheFirst the version is null, so any existing file is reused.
                    // Otherwise stableKey must equal "key:version": a copy fetched at "v1" is
                    // refetched when the source reports "v2".
                    copies[key]?.takeIf { it.file.isFile && (version == null || it.stableKey == "$key:$version") }
                        ?.let { return@withLock ActionOutcome.Completed(pin(it, handle, r.validate)) }
                }
                val source = r.fetch()
                // The folder is the URL-safe Base64 of the key's SHA-256, so each key gets its own
                // directory while the file keeps the source's name.
                val folder = File(dir, B64.encUrl(Crypto.sha256(key.encodeToByteArray())))
                folder.mkdirs()
                val file = File(folder, source.name)
                val temp = File(folder, "${file.name}.part")
                try {
                    // The version read before copying is the one recorded in stableKey.
                    val fetchedVersion = version ?: r.version()
                    source.copyTo(temp, overwrite = true)
                    // If cancelled during the copy, this throws before publishing, and finally
                    // removes the temp file.
                    currentCoroutineContext().ensureActive()
                    r.validate()?.let { return@withLock ActionOutcome.Unavailable(it) }
                    // A second version read catches a source that changed while it was being
                    // copied.
                    if (r.checkVersionAfter && r.version() != fetchedVersion) return@withLock failure(ActionFailureKind.Deleted, "Источник изменился")
                    synchronized(lock) {
                        // The stamp is compared under the same lock that invalidateMatching holds.
                        // An invalidation therefore either came earlier and rejects the result, or
                        // comes later and sees the new copy.
                        if (!unchanged()) return@withLock failure(ActionFailureKind.Deleted, "Сообщение удалено")
                        moveReplacing(temp, file, false)
                        // Replaces any older copy stored for this key in the map.
                        val copy = Copy(file, "$key:$fetchedVersion", mimeType(handle))
                        copies[key] = copy
                        ActionOutcome.Completed(pin(copy, handle, r.validate))
                    }
                } finally {
                    // Removes a leftover partial file after an early return or error, and disposes
                    // the source whenever fetch returned one.
                    temp.delete()
                    r.disposeSource(source)
                }
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            ActionOutcome.Failed(ActionFailure(ActionFailureKind.Storage, "Не удалось подготовить файл", true))
        } finally {
            synchronized(lock) { if (--flight.users == 0) flights.remove(key) }
        }
    }

    // Previews are rendered on the IO dispatcher like materialization; without a thumbnailer the full file is returned.
    override suspend fun thumbnail(handle: AttachmentHandle, maxEdgePx: Int): ActionOutcome<MediaLease> = leaseIo {
        // Edges outside 1..4096 px throw IllegalArgumentException.
        require(maxEdgePx in 1..4096)
        val materialized = materialize(handle)
        return@leaseIo if (materialized !is ActionOutcome.Completed) materialized else {
            val original = materialized.value
            val render = thumbnailer
                ?: return@leaseIo ActionOutcome.Completed(original)
            try {
                // Read again because revokeAll may have cleared it after materialize.
                val r = synchronized(lock) { registrations[handle] }
                    ?: return@leaseIo failure(ActionFailureKind.NotFound, "Файл недоступен")
                // The original's path and its stored version are both in the key, so each source,
                // version and edge size gets its own preview.
                val thumbnailKey = "thumbnail:" + original.file.path + ":" + synchronized(lock) { copies[r.key]?.stableKey } + ":" + maxEdgePx
                val flight = synchronized(lock) { flights.getOrPut(thumbnailKey) { Flight() }.also { it.users++ } }
                try {
                    flight.mutex.withLock {
                        val validation = r.validate(); if (validation != null) return@withLock ActionOutcome.Unavailable(validation)
                        synchronized(lock) {
                            // A cached preview is reused only while the original lease is still
                            // valid.
                            copies[thumbnailKey]?.takeIf { it.file.isFile && original.valid }?.let { return@withLock ActionOutcome.Completed(pin(it, handle, r.validate)) }
                        }
                        val folder = File(dir, B64.encUrl(Crypto.sha256(thumbnailKey.encodeToByteArray()))).apply { mkdirs() }
                        val destination = File(folder, "preview.png")
                        val temp = File(folder, "preview.part")
                        try {
                            // A false result gives Unsupported, and finally removes the partial
                            // preview.
                            if (!render(original.file, temp, maxEdgePx)) {
                                return@withLock failure(ActionFailureKind.Unsupported, "Не удалось показать изображение")
                            }
                            currentCoroutineContext().ensureActive()
                            val afterRender = r.validate()
                            if (afterRender != null) return@withLock ActionOutcome.Unavailable(afterRender)
                            if (!original.valid) return@withLock failure(ActionFailureKind.Deleted, "Сообщение или файл больше недоступны")
                            synchronized(lock) {
                                // Checked again under the lock, so an invalidation between the
                                // first check and publishing is still seen.
                                if (!original.valid) return@withLock failure(ActionFailureKind.Deleted, "Сообщение удалено")
                                moveReplacing(temp, destination, false)
                                // The preview is also owned by the handle, so invalidating the
                                // handle deletes it once no other owner remains.
                                val copy = Copy(destination, thumbnailKey, mimeType(handle))
                                copies[thumbnailKey] = copy
                                ActionOutcome.Completed(pin(copy, handle, r.validate))
                            }
                        } finally { temp.delete() }
                    }
                } finally {
                    synchronized(lock) { flight.users -= 1; if (flight.users == 0) flights.remove(thumbnailKey) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                ActionOutcome.Failed(ActionFailure(ActionFailureKind.Storage, "Не удалось подготовить изображение", true))
            } finally {
                // The original lease is closed whatever the outcome; a returned preview has its
                // own lease.
                original.close()
            }
        }
    }

    // Callers hold [lock].
    private fun pin(copy: Copy, handle: AttachmentHandle, validate: () -> ActionFailure?): MediaLease {
        // check throws if the file has vanished from disk.
        check(copy.file.isFile); copy.usedAt = System.currentTimeMillis(); copy.owners += handle
        copy.mimeType?.let { resolvedTypes[handle] = it }
        val lease = Lease(copy, handle, validate) { released -> synchronized(lock) { copy.leases -= released } }
        copy.leases += lease
        // trim runs after the lease is added, so the copy just pinned has an open lease and cannot
        // be dropped.
        trim(); return lease
    }

    override suspend fun invalidate(message: MessageRef) = withContext(Dispatchers.IO) {
        invalidateNow(message)
    }

    internal fun invalidateNow(message: MessageRef) {
        synchronized(lock) {
            // Bumping the epoch makes in-flight materialize calls for this message's handles
            // reject their result.
            epochs[message] = (epochs[message] ?: 0L) + 1L
            invalidateMatching { it.source == message }
        }
    }

    override suspend fun invalidate(handle: AttachmentHandle) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // Per-handle epoch, the second half of the stamp.
            fileEpochs[handle] = (fileEpochs[handle] ?: 0L) + 1L
            invalidateMatching { it == handle }
        }
    }

    // Callers hold [lock]. Revokes leases of matching handles and drops copies that no longer have owners.
    private fun invalidateMatching(matches: (AttachmentHandle) -> Boolean) {
        // With the resolved type gone, mimeType falls back to the descriptor.
        resolvedTypes.keys.removeAll(matches)
        // onInvalidate runs while the lock is held; registrations themselves stay.
        registrations.filterKeys(matches).values.forEach { it.onInvalidate() }
        val iterator = copies.entries.iterator()
        while (iterator.hasNext()) {
            val copy = iterator.next().value
            // A copy shared by two handles loses only the matching owner and keeps its file for
            // the other.
            copy.owners.removeAll(matches)
            // Revoked leases stay in the set until closed, but trim already treats them as
            // releasable.
            copy.leases.filter { matches(it.handle) }.forEach { it.revoked = true }
            if (copy.owners.isEmpty()) {
                copy.file.delete(); iterator.remove()
            }
        }
        // Incremented even when nothing matched.
        _changes.value += 1
    }

    internal fun messages(): Set<MessageRef> = synchronized(lock) {
        // Handles without a source message are skipped.
        registrations.keys.mapNotNullTo(mutableSetOf()) { it.source }
    }

    internal fun unavailable(message: MessageRef): Boolean = synchronized(lock) {
        // Returns false when no handle of the message is registered.
        registrations.filterKeys { it.source == message }.values.any { it.validate() != null }
    }

    internal fun notifyChanges() = synchronized(lock) {
        _changes.value += 1L
    }

    // Revokes every issued lease and forgets all registrations and resolved types.
    internal fun revokeAll() = synchronized(lock) {
        // Copies and their files stay in place; with all leases revoked, trim may delete them
        // later.
        copies.values.forEach { it.leases.forEach { lease -> lease.revoked = true } }
        registrations.clear(); resolvedTypes.clear()
        _changes.value += 1
    }

    /**
     * Missing entries count as 0. For example, a message invalidated twice and the handle once
     * gives (2, 1).
     */
    private fun stamp(handle: AttachmentHandle): Pair<Long, Long> = Pair(handle.source?.let { epochs[it] } ?: 0L, fileEpochs[handle] ?: 0L)

    // Drops least recently used copies without open leases while more than 64 copies or 128 MiB are cached.
    private fun trim() {
        // A file that no longer exists counts as length 0.
        var size = copies.values.sumOf { it.file.length() }
        copies.entries.sortedBy { it.value.usedAt }.forEach { old ->
            if ((copies.size <= 64 && size <= 128L * 1024 * 1024)) return
            // A copy with no leases, or only closed or revoked ones, is removable. One with an
            // open lease is skipped even if it is the oldest, so the limits can stay exceeded.
            if (old.value.leases.all { it.closed || it.revoked }) { size -= old.value.file.length(); old.value.file.delete(); copies.remove(old.key) }
        }
    }
}
