package com.zenmerex.app.core.tasks

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Sealed task items behind the generic store ([SealedKvItems]): the synced map, id/ref lookup,
 * the manual reopen, and the task [KvItemKind] itself.
 */
@StabilityInferred(parameters = 0)
class TaskStore(
  kv: AccountKv,
  seal: (JsonObject) -> String,
  open: (String) -> JsonElement?,
  cacheFile: File? = null,
  pendingFile: File? = null,
  private val now: () -> Long = ::nowMs,
  background: CoroutineScope? = null,
) {
  private val store = SealedKvItems(kv, Kind, seal, open, cacheFile, pendingFile, now, "Tasks", background)
  val items: StateFlow<Map<String, SealedKvItems.Stored<TaskItem>>> = store.items
  val loaded: StateFlow<Boolean> = store.loaded

  suspend fun load() = store.load()

  fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

  /**
   * Null for an unknown id; reads the current snapshot without triggering a load.
   */
  fun task(id: String): TaskItem? = items.value[id]?.item

  /** Find a task by a reference, resolved by [TaskItem.find] over all stored items. */
  fun find(ref: String): TaskItem? = TaskItem.find(items.value.mapValues { it.value.item }, ref)

  /** Reopen a task by id; true when a task was found and rewritten. */
  suspend fun reopen(id: String, why: String?): Boolean {
    // Set only inside the update, so true means a rewritten task was handed back, not merely that
    // the id exists.
    var done = false
    store.updateAll { all ->
      val task = all.firstOrNull { it.id == id } ?: return@updateAll emptyList()
      // An unknown id or a null from TaskRules.reopen both return an empty list and leave done
      // false.
      val next = TaskRules.reopen(task, why, now()) ?: return@updateAll emptyList()
      done = true
      listOf(next)
    }
    return done
  }

  private object Kind : KvItemKind<TaskItem> {
    override val prefix = "@zenmerex/task/v1/"
    override fun id(item: TaskItem) = item.id
    override fun read(json: JsonElement?) = TaskItem.from(json)
    override fun write(item: TaskItem) = item.toJson()
    override fun updatedAt(item: TaskItem) = item.updatedAt

    /**
     * Adopt the stamp. `updatedBy` becomes "app" only when the newest event was made by the app;
     * otherwise it is kept as it was.
     */
    override fun stamped(item: TaskItem, at: Long): TaskItem {
      // Only the newest event decides; a task with no events always keeps its updatedBy.
      val last = item.events.lastOrNull()
      return item.copy(updatedAt = at, updatedBy = if (last?.by == "app") "app" else item.updatedBy)
    }

    override fun merge(base: TaskItem?, mine: TaskItem, theirs: TaskItem) = TaskRules.merge(base, mine, theirs)
  }
}
