package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.model.ChatStatuses
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView

object Folders {
    private fun norm(p: String): String = RemotePath.norm(p)
    /**
     * A session with a null path never counts as inside any folder.
     */
    private fun inside(path: String?, dir: String): Boolean = path != null && RemotePath.isInside(path, dir)

    // Активность папки — сильнейший статус среди неархивных сессий этой машины, лежащих внутри неё.
    fun activity(
        sessions: Collection<SessionInfo>,
        machineId: String,
        dir: String,
        statusOf: (SessionInfo) -> StatusView,
    ): StatusView? = ChatStatuses.strongest(
        sessions.filter { !it.inArchive && it.machineId == machineId && inside(it.path, dir) }.map(statusOf),
    )

    // Неархивные чаты машины ровно в этой папке: сначала работающие, затем активные, затем самые свежие.
    fun chatsIn(sessions: Collection<SessionInfo>, machineId: String, dir: String): List<SessionInfo> =
        sessions
            .filter { !it.inArchive && it.machineId == machineId && it.path?.let(::norm) == norm(dir) }
            .sortedWith(
                compareByDescending<SessionInfo> { it.isWorking }
                    .thenByDescending { it.active }
                    .thenByDescending { it.lastActivityAt },
            )

    /**
     * Хлебные крошки пути: `(подпись, абсолютный путь секции)`. Корнем считается
     * `~` домашней папки сервера либо корень фс (`/` или, например, `C:\`).
     */
    fun crumbs(path: String, home: String?): List<Pair<String, String>> {
        // Normalized first, so the home check and the relative path compare like with like.
        val p = norm(path)
        val sep = RemotePath.separator(p)
        val homeN = home?.let(::norm)
        val (root, rootPath) = when {
            // Home is checked before the Windows drive, so a path under home gets a `~` root.
            homeN != null && RemotePath.isInside(p, homeN) -> "~" to homeN
            // take(3) assumes a drive prefix such as `C:\`.
            RemotePath.isWindows(p) -> p.take(3).let { it to it } // `C:\`
            else -> "/" to "/"
        }
        val rel = RemotePath.relative(p, rootPath)
        // Empty pieces are dropped, so a path equal to the root yields only the root crumb.
        val parts = rel.split(sep).filter { it.isNotEmpty() }
        // runningFold starts with rootPath, so acc[index + 1] is the path ending at segment index.
        // For example, parts [docs, a] give [root, root/docs, root/docs/a].
        val acc = parts.runningFold(rootPath) { base, seg -> RemotePath.join(base, seg) }
        return listOf(root to rootPath) + parts.mapIndexed { index, segment -> segment to acc[index + 1] }
    }

    fun parent(path: String): String? = RemotePath.parent(path)

    /** Текстовые файлы (md/txt/log), которые можно править во встроенном редакторе. */
    fun isEditable(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown", "txt", "text", "log")

    /** Файлы markdown по расширению. */
    fun isMarkdown(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown")

    /** Имя одного сегмента: не пустое, не `.`/`..`, без `/`, `\` и NUL. */
    fun validName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." &&
            '/' !in name && '\\' !in name && '\u0000' !in name
}
