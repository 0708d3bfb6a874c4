/*
 * Runs file deletions one after another on a background IO queue. retire frees a directory's path
 * at once by renaming the directory to a hidden sibling named with the marker plus a random UUID,
 * then queues deletion of the renamed copy. reapRetired queues deletion of any such renamed
 * directories still under a parent.
 */
package com.zenmerex.app.core.media

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 1)
object MediaCleanup {

	// Deletions run one at a time on the IO pool; a failing wipe doesn't cancel the others.
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

	fun launch(wipe: () -> Unit): Job = scope.launch { wipe() }

	/**
	 * Returns null, and deletes nothing, when the directory is missing or the rename fails.
	 */
	fun retire(directory: File): Job? {
		if (!directory.exists()) return null

		// The result is a sibling such as ".cleaning-" followed by a fresh UUID, so repeated
		// retires never collide.
		val retired = File(directory.parentFile, CleaningMarker + UUID.randomUUID())
		if (!directory.renameTo(retired)) return null

		return launch { retired.deleteRecursively() }
	}

	fun reapRetired(parent: File): Job = launch {
		parent.listFiles().orEmpty()
			.filter { file ->
				file.isDirectory &&
					file.name.startsWith(CleaningMarker) &&
					runCatching { UUID.fromString(file.name.removePrefix(CleaningMarker)) }.isSuccess
			}
			.forEach { it.deleteRecursively() }
	}

	private const val CleaningMarker = ".cleaning-"
}
