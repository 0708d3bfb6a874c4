package com.zenmerex.desktop.update

import java.io.File

/**
 * True if this file is [dir] itself or lies inside it. Paths are made
 * absolute and normalized first; on Windows they compare case-insensitively.
 */
fun File.isWithin(dir: File): Boolean {
    val a = absoluteFile.normalize().path.trimEnd('\\', '/')
    val b = dir.absoluteFile.normalize().path.trimEnd('\\', '/')
    val (x, y) = if (File.separatorChar == '\\') a.lowercase() to b.lowercase() else a to b
    // The added separator keeps /app2 from counting as within /app.
    return x == y || x.startsWith(y + File.separator)
}
