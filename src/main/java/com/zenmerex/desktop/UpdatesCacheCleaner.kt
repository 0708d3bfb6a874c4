package com.zenmerex.desktop

import java.io.File

// Удаляет папку загруженных обновлений из кэша, если она есть.
internal class UpdatesCacheCleaner {
    fun clean() {
        val dir = File(DesktopPaths.cacheDir, "updates")
        // Only the updates subfolder is removed; the rest of the cache stays.
        if (dir.exists()) dir.deleteRecursively()
    }
}
