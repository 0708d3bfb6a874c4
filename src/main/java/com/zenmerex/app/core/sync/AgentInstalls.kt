package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** The installs in flight and their progress, kept past the screen. */
class AgentInstalls(
  private val client: HappierClient,
  private val file: File?,
  private val scope: CoroutineScope,
  private val clock: AgentInstall.Clock = AgentInstall.Clock(),
) {
  /** One install: a tool on a machine. */
  data class Key(val machineId: String, val toolId: String)

  /** What is kept of one install that was going. */
  data class Job(
    val key: Key,
    val intent: AgentInstall.Intent,
    val progress: AgentInstall.Progress,
    /** The outcome; null while the install is still running. */
    val result: AgentTools.Updated? = null,
  ) {
    val running: Boolean get() = result == null
  }

  private val _jobs = MutableStateFlow<Map<Key, Job>>(emptyMap())
  val jobs: StateFlow<Map<Key, Job>> = _jobs

  private val going = ConcurrentHashMap<Key, Deferred<AgentTools.Updated>>()
  private val kept = ConcurrentHashMap<Key, Kept>()
  /**
   * Volatile because keep reads it without the lock.
   */
  @Volatile private var savedAt = 0L

  /** An open install task, kept in the file so the install can be picked up again after a restart. */
  data class Kept(
    val taskId: String,
    val cursor: Long,
    val intent: AgentInstall.Intent,
    val startedAt: Long,
    /** The version the tool had before the install. */
    val before: String?,
  )

  /**
   * Starts the install in [scope]. A second call for the same tool on the same machine joins
   * the running install instead of starting another one.
   */
  fun start(
    machineId: String,
    tool: AgentTools.Tool,
    intent: AgentInstall.Intent,
    found: AgentTools.Found?,
  ): Deferred<AgentTools.Updated> {
    val key = Key(machineId, tool.id)
    synchronized(this) {
      // Checking and registering under one lock keeps two calls from starting two installs; a
      // finished install is not joined but replaced by a new one.
      going[key]?.let { if (it.isActive) return it }
      // The job goes in before the work starts, because progress updates only change a job that is
      // already there.
      _jobs.update { it + (key to Job(key, intent, AgentInstall.Progress(clock.now()))) }
      val fresh = scope.async { work(key, tool, intent, found, resume = null) }
      going[key] = fresh
      return fresh
    }
  }

  /** Runs the install and waits for it. It keeps going past the screen too. */
  suspend fun run(
    machineId: String,
    tool: AgentTools.Tool,
    intent: AgentInstall.Intent,
    found: AgentTools.Found?,
  ): AgentTools.Updated = start(machineId, tool, intent, found).await()

  /** The install of this tool on this machine, or null when there is none. */
  fun job(machineId: String, toolId: String): Job? = _jobs.value[Key(machineId, toolId)]

  /** Drops a finished install from [jobs]; a running one stays. */
  fun forget(key: Key) {
    // Unknown keys and running installs are left as they are.
    _jobs.update { if (it[key]?.running == false) it - key else it }
  }

  /** Picks up the installs that were still open when the app last stopped. */
  fun resume() {
    load()
    for ((key, k) in kept) {
      // A kept task for a tool not in AgentTools.all is skipped but stays in kept and in the file.
      val tool = AgentTools.all.firstOrNull { it.id == key.toolId } ?: continue
      synchronized(this) {
        // An install already started for this key is left alone instead of being started twice.
        if (going[key]?.isActive != true) {
          _jobs.update { it + (key to Job(key, k.intent, AgentInstall.Progress(k.startedAt))) }
          val found = k.before?.let { AgentTools.Found(true, it, null, null, null, installTask = true) }
          going[key] = scope.async { work(key, tool, k.intent, found, resume = k) }
        }
      }
    }
  }

  private suspend fun work(
    key: Key,
    tool: AgentTools.Tool,
    intent: AgentInstall.Intent,
    found: AgentTools.Found?,
    resume: Kept?,
  ): AgentTools.Updated {
    val onProgress: (AgentInstall.Progress) -> Unit = { p ->
      _jobs.update { cur -> cur[key]?.let { cur + (key to it.copy(progress = p)) } ?: cur }
    }
    // Remembers the running task so the install can be picked up again after a restart.
    val onTask: (AgentInstall.TaskRef?) -> Unit = { keep(key, it, intent, _jobs.value[key]?.progress?.startedAt ?: clock.now(), resume?.before ?: found?.version) }
    val r = try {
      val local = AgentTools.local(key.machineId, tool)
        ?.takeIf { intent != AgentInstall.Intent.Update }
      val own = AgentTools.ownCopyChosen(client.accountSettings.value, tool.id)
      when {
        local != null -> local.install(tool.id)
        intent == AgentInstall.Intent.Update -> AgentTools.update(
          AgentInstall.calls(client, key.machineId), tool, found, onProgress, clock,
          resume = resume?.let { AgentInstall.TaskRef(it.taskId, it.cursor) },
          startedAt = resume?.startedAt,
          onTask = onTask,
          tryOwnCopy = own,
        )
        else -> {
          val calls = AgentInstall.calls(client, key.machineId)
          // For a fresh reinstall with the person's own copy chosen, that choice is turned off
          // first and turned back on when the install does not go through.
          val asked = own && resume == null && intent == AgentInstall.Intent.Reinstall
          if (asked) {
            // Both failures here are only logged, and the install goes on.
            if (AgentInstall.orNull { AgentTools.chooseOwnCopy(client, tool.id, on = false) } == null) {
              AppLog.w("AgentInstalls", "${tool.id}: the choice of the person's own copy was not reset")
            }
            if (!AgentTools.awaitCopyChoice(calls, tool.id, on = false, clock)) {
              AppLog.w("AgentInstalls", "${tool.id}: the computer did not say it runs ZenmeRex's copy first in time")
            }
          }
          // Puts the choice back even when the install is cancelled.
          val restore: suspend () -> Unit = {
            if (asked) withContext(NonCancellable) {
              AgentInstall.orNull { AgentTools.chooseOwnCopy(client, tool.id, on = true) }
            }
          }
          try {
            AgentTools.install(
              calls, tool, force = intent == AgentInstall.Intent.Reinstall,
              onProgress = onProgress,
              clock = clock,
              installTask = found?.installTask,
              resume = resume?.let { AgentInstall.TaskRef(it.taskId, it.cursor) },
              startedAt = resume?.startedAt,
              onTask = onTask,
            ).also { if (!it.ok) restore() }
          } catch (e: Throwable) {
            // Runs for any throw, cancellation included.
            restore()
            throw e
          }
        }
      }
    } catch (ce: CancellationException) {
      // Cancelled: the kept task stays, so the install can be picked up again.
      throw ce
    } catch (a: Exception) {
      // Any other error becomes a failed result instead of ending the deferred with an exception.
      AgentTools.Updated(ok = false, version = null, message = ErrorText.of(a, "Компьютер не ответил"))
    }
    // If the job was dropped meanwhile, a new one is made to hold the result.
    _jobs.update { it + (key to (it[key] ?: Job(key, intent, AgentInstall.Progress(clock.now()))).copy(result = r)) }
    return r
  }

  /** Remembers the running task; the file is written when the task changes, or after [SAVE_EVERY_MS]. */
  private fun keep(key: Key, ref: AgentInstall.TaskRef?, intent: AgentInstall.Intent, startedAt: Long, before: String?) {
    val was = kept[key]
    if (ref == null) {
      // The file is written only when something was actually removed.
      if (kept.remove(key) != null) save()
      return
    }
    kept[key] = Kept(ref.taskId, ref.cursor, intent, startedAt, before)
    // The file is written when a new task starts or once the last write is older than
    // SAVE_EVERY_MS. With the last write at 0 ms, cursor moves at 3000 and 8000 ms stay in memory
    // and the one at 11000 ms is written. savedAt is shared by all keys, so a write for one
    // install also delays the others.
    if (was?.taskId != ref.taskId || clock.now() - savedAt > SAVE_EVERY_MS) save()
  }

  private fun load() {
    synchronized(this) {
      // Without a file, or with text that is not JSON, nothing is loaded.
      val f = file?.takeIf { it.exists() } ?: return
      val root = AgentInstall.orNull { HJson.parseToJsonElement(f.readText()) } ?: return
      for (t in root["tasks"].arr ?: emptyList()) {
        val machineId = t["machineId"].str ?: continue
        val toolId = t["toolId"].str ?: continue
        val taskId = t["taskId"].str ?: continue
        val intent = AgentInstall.Intent.entries.firstOrNull { it.wire == t["intent"].str } ?: continue
        // Entries already in memory win over the file. A missing cursor reads as 0, and a missing
        // start time reads as now.
        kept.putIfAbsent(Key(machineId, toolId), Kept(taskId, t["cursor"].long ?: 0L, intent, t["startedAt"].long ?: clock.now(), t["before"].str))
      }
    }
  }

  private fun save() {
    synchronized(this) {
      val f = file ?: return
      // Set before writing, so a failed write also waits out the interval.
      savedAt = clock.now()
      val body = jsonOf(
        "v" to 1,
        "tasks" to kept.entries.map { (k, t) ->
          jsonOf(
            "machineId" to k.machineId,
            "toolId" to k.toolId,
            "taskId" to t.taskId,
            "cursor" to t.cursor,
            "intent" to t.intent.wire,
            "startedAt" to t.startedAt,
            "before" to t.before,
          )
        },
      )
      // A failed write is only logged.
      runCatching { writeReplacing(f, HJson.encodeToString(JsonElement.serializer(), body)) }
        .onFailure { AppLog.w("AgentInstalls", "the kept installs were not written to ${f.name}", it) }
    }
  }

  /** A copy of the kept installs as they are now. */
  internal fun keptNow(): Map<Key, Kept> = HashMap(kept)

  private companion object {
    /** How long, at most, changes of the same task go unwritten to the file. */
    const val SAVE_EVERY_MS = 10_000L
  }
}
