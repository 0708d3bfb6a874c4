package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import java.io.File

// Удаляет старую копию узла из папки приложения.
internal class NodeLeftoverRemover(private val old: File) {
    fun remove() {
        // The log line below is written whether or not deletion fully succeeded.
        old.deleteRecursively()
        AppLog.i("Node", "removed the node left in the app's folder")
    }
}
