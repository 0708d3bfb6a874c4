/*
 * Gives each instance its own uniquely named "opened-" directory under root, with a sibling lock
 * file and an entry in a process-wide set, all managed under one shared monitor. close releases
 * the lease, drops the entry, deletes the lock file and then wipes the directory. cleanOrphans
 * deletes other "opened-" directories not in the set whose lock can still be taken.
 */
package com.zenmerex.app.core.media

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.platform.lockFile
import java.io.File
import java.util.UUID

@StabilityInferred(parameters = 0)
class MediaWorkingDirectory(private val root: File) : AutoCloseable {

	@Volatile
	private var closed: Boolean = false
	/**
	 * The constructor throws if lockFile returns null, so no instance exists without a lease.
	 */
	private val owned = synchronized(guard) {
		root.mkdirs()
		val directory = File(root, "opened-${UUID.randomUUID()}")
		val ownerFile = File(root, ".${directory.name}.lock")
		val lease = lockFile(ownerFile, true)!!
		directory.mkdirs()
		live += directory.absolutePath
		directory to lease
	}
	val directory: File
		get() = owned.first

	fun cleanOrphans() {
		cleanOrphans(root, directory)
	}

	override fun close() {
		val shouldWipe = synchronized(guard) {
			// A second close returns here without wiping anything.
			if (closed) return@synchronized false
			closed = true
			owned.second.close()
			live -= directory.absolutePath
			File(root, ".${directory.name}.lock").delete()
			true
		}
		// The wipe runs outside the monitor, so a large delete doesn't block other instances.
		if (shouldWipe) directory.deleteRecursively()
	}

	companion object {
		private val guard = Any()
		private val live = HashSet<String>()

		/**
		 * keep spares the caller's own directory, and the live set spares directories that are
		 * open in this process.
		 */
		fun cleanOrphans(root: File, keep: File? = null) {
			synchronized(guard) {
				root.listFiles().orEmpty()
					.filter { file ->
						file.isDirectory &&
							file.name.startsWith("opened-") &&
							file != keep &&
							file.absolutePath !in live
					}
					.forEach { directory ->
						val ownerFile = File(root, ".${directory.name}.lock")
						// A failure stops work on this directory only; the loop moves on to the
						// next.
						runCatching {
							// A directory whose lock is still held belongs to another owner.
							val lease = lockFile(ownerFile, false) ?: return@forEach
							try {
								directory.deleteRecursively()
							} finally {
								lease.close()
							}
							ownerFile.delete()
						}
					}
			}
		}
	}
}
