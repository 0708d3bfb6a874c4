package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Persists the app log to `logs/<name>` under the data dir with one-step rotation
 * (>2 MB → `.1.log`). Unhandled exceptions are appended there under the `Crash` tag.
 */
object DesktopLog {
  fun init(dataDir: File, name: String = "zenmerex.log") {
    val dir = File(dataDir, "logs").apply { mkdirs() }
    val file = File(dir, name)
    AppLog.sink = { level, tag, msg, t ->
      synchronized(this) {
        // Checked before every write; only one older file is kept, and each rotation deletes the
        // previous one.
        if (file.length() > 2_000_000) {
          val old = File(dir, name.replace(".log", ".1.log"))
          old.delete()
          file.renameTo(old)
        }
        val tt = if (t != null) " — ${t.javaClass.name}: ${t.message}" else ""
        file.appendText("${fmt.format(Date())} $level/$tag: $msg$tt\n")
      }
      // Record out-of-memory failures in the memory journal.
      if (t is OutOfMemoryError) MemoryJournal.outOfMemory()
    }
    // Replaces any earlier default handler and only logs the throwable.
    Thread.setDefaultUncaughtExceptionHandler { th, t ->
      AppLog.w("Crash", "uncaught in ${th.name}", t)
    }

    // Heap dumps are set up automatically, once.
    if (heapDumpsSet.compareAndSet(false, true)) {
      MemoryJournal.heapDumps(File(dir, "heap"))
    }
  }

  private val heapDumpsSet = AtomicBoolean(false)
  private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
}
