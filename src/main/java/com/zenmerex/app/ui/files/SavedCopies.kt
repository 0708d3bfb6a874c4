package com.zenmerex.app.ui.files

/** Where this app last saved each file, keyed by machine and path of its
 *  target. In-memory only. */
object SavedCopies {
    private val saved = java.util.concurrent.ConcurrentHashMap<String, java.io.File>()
    /**
     * Machine and path together, so equal paths on different machines keep separate entries.
     */
    private fun key(t: FileTarget) = t.machineId + "|" + t.path

    /**
     * A later save of the same target replaces the earlier entry.
     */
    fun put(t: FileTarget, f: java.io.File) { saved[key(t)] = f }

    /** The saved copy, or null if none was saved or it is no longer a file. */
    fun get(t: FileTarget): java.io.File? = saved[key(t)]?.takeIf { it.isFile }
}
