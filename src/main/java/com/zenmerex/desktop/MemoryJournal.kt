package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import com.sun.management.HotSpotDiagnosticMXBean

import java.awt.Window
import java.io.File
import java.lang.management.BufferPoolMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryType
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import javax.management.ObjectName

/**
 * Writes the agent's memory to the log at a steady pace, taken apart instead of as one total.
 *
 * Each line holds what the heap holds now and what was left after the last collections,
 * what the JVM holds outside the heap (metaspace, direct buffers, its native commitment),
 * and, where the system tells, the process's own memory, its GDI and USER objects and its
 * handles.
 *
 * It also points the JVM's heap dump on out of memory at a folder on this machine.
 */
object MemoryJournal {

    private const val MB = 1024L * 1024
    const val EVERY_MS = 15L * 60 * 1000
    private const val TAG = "Memory"
    /** How long a dump of an earlier run is kept. */
    private const val DUMP_KEPT_MS = 14L * 24 * 60 * 60 * 1000

    private data class Process(
        val private: Long?,   // private memory of the process
        val resident: Long?,  // resident set
        val gdi: Int?,
        val user: Int?,
        val handles: Int?,
    )

    data class Sample(
        val heapUsed: Long,
        val heapCommitted: Long,
        val heapMax: Long,
        val liveAfterGc: Long?,
        val metaspace: Long?,
        val nonHeap: Long,
        val direct: Long,
        val jvmCommitted: Long?,
        val processPrivate: Long?,
        val processResident: Long?,
        val gdiObjects: Int?,
        val userObjects: Int?,
        val handles: Int?,
        val threads: Int,
        val windows: Int,
        val windowsShown: Int,
        val gcCount: Long,
        val gcMs: Long,
    )

    fun sample(): Sample {
        val memory = ManagementFactory.getMemoryMXBean()
        val heap = memory.heapMemoryUsage
        val pools = ManagementFactory.getMemoryPoolMXBeans()
        val liveAfterGc = pools.filter { it.type == MemoryType.HEAP }
            .mapNotNull { it.collectionUsage?.used }
        val gc = ManagementFactory.getGarbageCollectorMXBeans()
        val windows = runCatching { Window.getWindows() }.getOrElse { emptyArray() }
        val process = ProcessMemory.read()
        return Sample(
            heapUsed = heap.used,
            heapCommitted = heap.committed,
            heapMax = heap.max,
            // liveAfterGc only exists once a collection has run
            liveAfterGc = liveAfterGc.takeIf { it.isNotEmpty() && gc.any { g -> g.collectionCount > 0 } }?.sum(),
            metaspace = pools.firstOrNull { it.name == "Metaspace" }?.usage?.used,
            nonHeap = memory.nonHeapMemoryUsage.used,
            direct = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean::class.java).sumOf { it.memoryUsed },
            jvmCommitted = nativeTotal(),
            processPrivate = process?.private,
            processResident = process?.resident,
            gdiObjects = process?.gdi,
            userObjects = process?.user,
            handles = process?.handles,
            threads = Thread.activeCount(),
            windows = windows.size,
            windowsShown = windows.count { it.isDisplayable },
            gcCount = gc.sumOf { it.collectionCount.coerceAtLeast(0) },
            gcMs = gc.sumOf { it.collectionTime.coerceAtLeast(0) },
        )
    }

    fun line(s: Sample, app: String?): String = buildString {
        append("heap ${s.heapUsed / MB}/${s.heapMax / MB} MB")
        s.liveAfterGc?.let { append(", live ${it / MB}") }
        append(", committed ${s.heapCommitted / MB}")
        // Falls back to all non-heap when no pool is named Metaspace.
        append("; metaspace ${(s.metaspace ?: s.nonHeap) / MB}, non-heap ${s.nonHeap / MB}, direct ${s.direct / MB}")
        s.jvmCommitted?.let { jvm ->
            append(", JVM native ${(jvm - s.heapCommitted).coerceAtLeast(0) / MB}")
        }
        if (s.processPrivate != null || s.processResident != null) {
            append("; process")
            s.processPrivate?.let { append(" private ${it / MB}") }
            s.processResident?.let { append(" resident ${it / MB}") }
            // private memory beyond what the JVM accounts for
            val rest = s.processPrivate?.let { it - (s.jvmCommitted ?: (s.heapCommitted + s.nonHeap + s.direct)) }
            if (rest != null) append(", outside the JVM ~${rest.coerceAtLeast(0) / MB}")
        }
        s.gdiObjects?.let { append("; GDI $it") }
        s.userObjects?.let { append(", USER $it") }
        s.handles?.let { append(", handles $it") }
        append("; windows ${s.windowsShown}/${s.windows}, threads ${s.threads}")
        append("; GC ${s.gcCount}× ${s.gcMs / 1000} s")
        app?.takeIf { it.isNotBlank() }?.let { append("; app: $it") }
    }

    fun log(app: () -> String? = appLine, why: String? = null) {
        runCatching {
            val s = sample()
            // Every failure is swallowed here: an exception escaping a TimerTask would cancel the
            // timer and end the periodic log. A failing app() only drops the app part.
            AppLog.i(TAG, (why?.let { "$it: " } ?: "") + line(s, runCatching { app() }.getOrNull()))
        }
    }

    /** Starts the periodic log, every fifteen minutes by default. Calling it twice does nothing. */
    @Synchronized
    fun start(everyMs: Long = EVERY_MS, app: () -> String? = { null }) {
        if (timer != null) return
        log(app, why = "start")
        // A daemon thread, so the journal never keeps the JVM alive.
        val t = Timer("memory-journal", true)
        // The first periodic line comes one interval after the start line, not at once.
        t.scheduleAtFixedRate(object : TimerTask() {
            override fun run() = log(app)
        }, everyMs, everyMs)
        timer = t
        // appLine is set only on the first start, so outOfMemory() logs with the same app text as
        // the timer.
        appLine = app
    }

    @Volatile private var timer: Timer? = null
    @Volatile private var appLine: () -> String? = { null }

    /** Whether an out of memory has been logged already. */
    @Volatile private var oomTold = false
    fun outOfMemory() {
        // Relief runs on every out of memory; only the first is logged.
        MemoryPressure.relieve("out of memory")
        if (oomTold) return
        oomTold = true
        log(why = "out of memory")
    }

    /** The JVM's own account of its committed native memory, or null. */
    private fun nativeTotal(): Long? = runCatching {
        val server = ManagementFactory.getPlatformMBeanServer()
        val text = server.invoke(
            ObjectName("com.sun.management:type=DiagnosticCommand"),
            "vmNativeMemory", arrayOf<Any>(arrayOf("summary")), arrayOf(Array<String>::class.java.name),
        ) as? String ?: return@runCatching null
        nativeCommitted(text)
    }.getOrNull()

    /**
     * The committed total, in bytes, out of a `vmNativeMemory` summary line
     * `Total: reserved=xKB, committed=yKB`.
     */
    internal fun nativeCommitted(summary: String?): Long? =
        summary?.let { text ->
            Regex("""Total:\s*reserved=(\d+)KB,\s*committed=(\d+)KB""")
                .find(text)?.groupValues?.get(2)?.toLongOrNull()?.times(1024)
        }

    /**
     * Points the heap dump on out of memory at [dir]. Keeps only the newest dump there,
     * deletes that one too once it is older than fourteen days, and logs it if it remains.
     */
    fun heapDumps(dir: File): Result<Unit> = runCatching {
        dir.mkdirs()
        // listFiles gives null when the folder cannot be listed; that counts as no dumps.
        val dumps = (dir.listFiles { f -> f.name.endsWith(".hprof") } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
        // Keeps only the newest dump.
        dumps.drop(1).forEach { it.delete() }
        dumps.firstOrNull()?.takeIf { System.currentTimeMillis() - it.lastModified() > DUMP_KEPT_MS }?.delete()
        // The newest may have just been deleted for age, so it is checked again.
        dumps.firstOrNull()?.takeIf { it.exists() }?.let {
            AppLog.i("Memory", "a heap dump of an earlier run (out of memory): ${it.name}, ${it.length() / MB} MB, ${Date(it.lastModified())}")
        }
        val bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
        // The path is set before the dump is switched on, so a failure here leaves dumping off
        // rather than aimed at the default place.
        bean.setVMOption("HeapDumpPath", dumpPath(dir))
        bean.setVMOption("HeapDumpOnOutOfMemoryError", "true")
    }.onFailure {
        AppLog.w("Memory", "no heap dump on out of memory: ${it.javaClass.simpleName}")
    }

    /**
     * The dump folder's absolute path. On Windows a path with non-ASCII characters is
     * given in its short form, when the file system keeps one.
     */
    private fun dumpPath(dir: File): String {
        val path = dir.absolutePath
        // Only non-ASCII paths on Windows go through the short-name lookup.
        if (!PlatformInfo.isWindows || path.all { it.code < 0x80 }) return path
        return runCatching {
            val buffer = CharArray(1024)
            val length = Kernel32.INSTANCE.GetShortPathName(path, buffer, buffer.size)
            // The call returns 0 on failure and the needed size when the buffer is too small; both
            // keep the long path.
            if (length in 1 until buffer.size) String(buffer, 0, length) else path
        }.getOrDefault(path)
    }

    /** What the operating system says about this process. Null where there is no such account to give. */
    private object ProcessMemory {
        /**
         * This order must match the Windows memory-counters layout field for field, since JNA
         * writes the native bytes in this sequence.
         */
        @Structure.FieldOrder(
            "cb", "PageFaultCount", "PeakWorkingSetSize", "WorkingSetSize",
            "QuotaPeakPagedPoolUsage", "QuotaPagedPoolUsage", "QuotaPeakNonPagedPoolUsage",
            "QuotaNonPagedPoolUsage", "PagefileUsage", "PeakPagefileUsage", "PrivateUsage",
        )
        class Counters : Structure() {
            @JvmField var cb = 0
            @JvmField var PageFaultCount = 0
            @JvmField var PeakWorkingSetSize = 0L
            @JvmField var WorkingSetSize = 0L
            @JvmField var QuotaPeakPagedPoolUsage = 0L
            @JvmField var QuotaPagedPoolUsage = 0L
            @JvmField var QuotaPeakNonPagedPoolUsage = 0L
            @JvmField var QuotaNonPagedPoolUsage = 0L
            @JvmField var PagefileUsage = 0L
            @JvmField var PeakPagefileUsage = 0L
            @JvmField var PrivateUsage = 0L
        }

        private interface Psapi : StdCallLibrary {
            fun K32GetProcessMemoryInfo(process: WinNT.HANDLE, counters: Counters, cb: Int): Boolean
            fun GetProcessHandleCount(process: WinNT.HANDLE, count: IntByReference): Boolean
        }

        private interface Gui : StdCallLibrary {
            fun GetGuiResources(process: WinNT.HANDLE, flags: Int): Int
        }

        /**
         * A library that fails to load stays null, and its fields come out null.
         */
        private val kernel: Psapi? by lazy { runCatching { Native.load("kernel32", Psapi::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull() }
        private val user32: Gui? by lazy { runCatching { Native.load("user32", Gui::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull() }

        fun read(): Process? = runCatching {
            when {
                PlatformInfo.isWindows -> windows()
                else -> linux()
            }
        }.getOrNull()

        private fun windows(): Process {
            val me = Kernel32.INSTANCE.GetCurrentProcess()
            // cb must hold the structure's size before the call, because the function reads it to
            // learn how much it may fill.
            val counters = Counters().apply { cb = size() }
            // The counters count only when the call succeeds; on failure private and resident stay
            // null instead of reporting the zeroed structure.
            val psapi = kernel?.takeIf { it.K32GetProcessMemoryInfo(me, counters, counters.cb) }?.let { counters }
            val handles = IntByReference().takeIf { kernel?.GetProcessHandleCount(me, it) == true }?.value
            return Process(
                private = psapi?.PrivateUsage,
                resident = psapi?.WorkingSetSize,
                gdi = user32?.GetGuiResources(me, 0),
                user = user32?.GetGuiResources(me, 1),
                handles = handles,
            )
        }

        private fun linux(): Process? {
            // Without a readable /proc/self/status there is no account, and the process part is
            // left out.
            val status = File("/proc/self/status").takeIf { it.canRead() } ?: return null
            val lines = status.readLines()
            fun kb(key: String) = lines.firstOrNull { it.startsWith("$key:") }
                ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull()?.times(1024)
            return Process(
                private = kb("RssAnon"),
                resident = kb("VmRSS"),
                gdi = null, user = null,
                handles = File("/proc/self/fd").list()?.size,
            )
        }
    }
}
