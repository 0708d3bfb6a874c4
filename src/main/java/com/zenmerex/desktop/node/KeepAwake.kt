/*
 * Counts requests to keep Windows awake by folder path and holds the system-required state while
 * at least one request is open. want updates the set under its lock, then hands the resulting flag
 * to one dedicated thread that calls SetThreadExecutionState.
 */
package com.zenmerex.desktop.node

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.util.concurrent.Executors

/**
 * Keeps Windows from going to sleep while a node folder needs it (a running node or this
 * computer's own server). The execution state belongs to the thread that set it, so one thread
 * of its own sets and clears it; elsewhere this does nothing.
 */
object KeepAwake {
    private val wanted = HashSet<String>()
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "keep-awake").apply { isDaemon = true } }

    /** Whether [root] wants the computer awake; it stays awake while any root wants it. */
    fun want(on: Boolean, root: File) {
        if (!PlatformInfo.isWindows) return
        // Keyed by absolute path, so repeated requests for one folder count once: with two roots
        // wanted and one released, the computer stays awake.
        val awake = synchronized(wanted) {
            if (on) wanted.add(root.absolutePath) else wanted.remove(root.absolutePath)
            wanted.isNotEmpty()
        }
        thread.execute {
            val flags = if (awake) WinBase.ES_CONTINUOUS or WinBase.ES_SYSTEM_REQUIRED else WinBase.ES_CONTINUOUS
            runCatching { Kernel32.INSTANCE.SetThreadExecutionState(flags) }
        }
    }
}
