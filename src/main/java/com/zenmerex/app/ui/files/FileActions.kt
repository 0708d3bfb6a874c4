package com.zenmerex.app.ui.files

import java.io.File

/** File side effects: `save` → label of the saved copy or null, `saveAs`/`share` hand the file on,
 *  `open` → whether the file could be opened. */
interface FileActions {
    val saveLabel: String
    val canShare: Boolean
    /**
     * Null means nothing was saved; keep passes that null on instead of building a Kept.
     */
    suspend fun save(f: File): String?
    fun saveAs(f: File)
    fun share(f: File)
    /**
     * False tells the caller the file could not be opened.
     */
    fun open(f: File): Boolean

    /** Where a kept copy went, plus an optional [handle] to it. */
    data class Kept(val where: String, val handle: String?)

    /** Keeps a copy via [save]; null when nothing was saved. */
    suspend fun keep(f: File): Kept? =
        save(f)?.let { Kept(it, null) }

    /** Whether a kept [handle] still resolves. False by default. */
    fun savedExists(handle: String): Boolean = false
}
