package com.zenmerex.app.ui.files

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.people.SavedFiles

/**
 * The chat view's save bookkeeping: the queue and per-target progress map the save flow drives.
 *
 * [asked] is the save request queue; [steps] tracks per-target save progress. Both are keyed by
 * the scope-qualified target key ([key]).
 */
@Stable
class ChatSaves(private val saved: SavedFiles?) : SavedCopyRegistry {
  val asked: SnapshotStateList<SaveRequest> = mutableStateListOf<SaveRequest>()
  private val steps: SnapshotStateMap<String, SaveStep> = mutableStateMapOf<String, SaveStep>()

  /** The scope-qualified target key: media scope (or cache scope), machine id and path. */
  private fun key(t: FileTarget): String =
    (t.media?.handle?.scope?.let { "${it.accountId}|${it.server}|${(it as? MediaScope.Chat)?.chat?.id}|" }
      ?: t.cacheScope.orEmpty()) + "${t.machineId}|${t.path}"

  /** File a save request. Dedupes so a second request for the same file does not stack. */
  fun ask(t: FileTarget, askWhere: Boolean): Boolean {
    // Duplicates are matched by target key, not by request, so a second ask keeps the first
    // request's askWhere and returns false.
    if (asked.any { key(it.target) == key(t) }) return false
    asked.add(SaveRequest(t, askWhere))
    return true
  }

  fun finished(r: SaveRequest) {
    asked.remove(r)
    // Drop the progress state once no queued request for that file remains.
    if (asked.none { key(it.target) == key(r.target) }) steps.remove(key(r.target))
  }

  /**
   * Null when no step was set or finished has dropped it.
   */
  fun stepOf(t: FileTarget): SaveStep? = steps[key(t)]

  /** Force a save step for a target. */
  internal fun step(t: FileTarget, s: SaveStep) {
    // Overwrites any earlier step, and the entry stays until finished clears that key.
    steps[key(t)] = s
  }

  /** Saved-file bookkeeping key: the target key plus its size. */
  private fun savedKey(t: FileTarget): String = "file:${key(t)}|${t.sizeBytes ?: ""}"

  /** The saved copy's handle; null when there is no saved-file store or no copy. */
  fun savedCopy(t: FileTarget): String? = saved?.handleOf(savedKey(t))

  // SavedCopyRegistry: look up / record / forget a saved copy by its target.
  override fun copyOf(t: FileTarget): String? = savedCopy(t)

  override fun kept(t: FileTarget, handle: String) {
    // The key includes sizeBytes, so a copy recorded at one size is not found once the size
    // changes or becomes null.
    saved?.put(savedKey(t), handle)
  }

  override fun forget(t: FileTarget) {
    saved?.remove(savedKey(t))
  }
}
