package com.zenmerex.app.ui.files

/** Remembers where each file was kept on disk (a keep handle), per [FileTarget]. */
interface SavedCopyRegistry {
    /** The kept-copy handle for [t], or null if none saved. */
    fun copyOf(t: FileTarget): String?

    /** Remember [handle] as the kept copy for [t]. */
    fun kept(t: FileTarget, handle: String)

    /** Drop the record for [t]. */
    fun forget(t: FileTarget)
}
