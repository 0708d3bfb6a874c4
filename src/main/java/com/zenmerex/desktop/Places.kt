package com.zenmerex.desktop

import java.io.File

/**
 * The directories the desktop app uses on disk.
 */
data class Places(
    val data: File,
    val cache: File,
    val node: File,
    val updates: File,
    val cliHome: File,
    val workHome: File,
) {
    /** The `ZenmeRex` folder inside [workHome]. */
    val zenmeRexFolder: File get() = File(workHome, "ZenmeRex")
}
