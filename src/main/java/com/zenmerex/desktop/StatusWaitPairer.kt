package com.zenmerex.desktop

import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.desktop.update.AppUpdater

// Объединяет состояние обновления и ожидание установки в одну пару.
internal object StatusWaitPairer {
    /**
     * Status comes first and wait second, matching the pair AppLineCollector collects.
     */
    fun pair(status: AppUpdater.Status, wait: InstallWhenFree.Wait): Pair<AppUpdater.Status, InstallWhenFree.Wait> =
        status to wait
}
