package com.zenmerex.desktop.update

import com.zenmerex.desktop.SystemFileDialogs
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the system folder picker; a folder that already holds files gets
 * a "ZenmeRex" subfolder as the target, then the yes/no ask is set.
 */
internal suspend fun pickFolder(
    window: Frame?,
    ask: (Pair<File, String>) -> Unit,
) {
    // A cancelled dialog returns null, so no question is set.
    val dir = withContext(Dispatchers.IO) { SystemFileDialogs.folder(window, "Куда перенести ZenmeRex") } ?: return
    // listFiles() is null for a non-directory or on an I/O error; orEmpty counts that as empty, so
    // dir itself becomes the target.
    val target = if (dir.listFiles().orEmpty().isEmpty()) dir else File(dir, "ZenmeRex")
    ask(target to "Перенести ZenmeRex в ${target.path}?")
}
