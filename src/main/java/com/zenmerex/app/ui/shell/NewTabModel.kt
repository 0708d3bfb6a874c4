package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Pure logic behind the "new pane" picker: which folders are offered (pinned first, then
 * recent chats' folders) and how the search box filters the top chats.
 *
 * Pinned entries are stored as machineId|path keys.
 */
internal object NewTabModel {

    /** One folder row: the real machine behind it, a display path, and how it got here. */
    data class Folder(val machineId: String, val path: String, val host: String?, val pinned: Boolean) {
        /** Stable identity shared by pins and recents. */
        val key get() = "$machineId|$path"

        /** The folder's own name — last path segment, whole path if it IS the root. */
        val name: String
            get() {
                val trimmed = path.trimEnd('/', '\\')
                // "/a/proj/" gives "proj" and "C:\a\proj" gives "proj". "/" trims to blank, so the
                // whole path is shown instead.
                return trimmed.substringAfterLast('/').substringAfterLast('\\').ifBlank { path }
            }
    }

    /**
     * Pinned folders first, padded with up to [limit] folders from the most recent chats.
     * Pinned keys whose machine or path is "?" are skipped.
     *
     * @param hostOf machine id → its host node (null when unknown)
     */
    fun folders(
        chats: Collection<SessionInfo>,
        pinned: Set<String>,
        limit: Int = 8,
        hostOf: (String) -> String?,
    ): List<Folder> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<Folder>()
        for (key in pinned.sorted()) {   // sorted for a stable row order
            val machine = key.substringBefore('|').takeIf { it != "?" } ?: continue
            val path = key.substringAfter('|').takeIf { it != "?" } ?: continue
            if (seen.add(key)) out.add(Folder(machine, path, hostOf(machine), pinned = true))
        }
        var recent = 0
        for (s in chats.sortedByDescending { it.lastActivityAt }) {
            val machine = s.machineId ?: continue
            val path = s.path ?: continue
            // This check comes after the null skips, so chats without a machine or path never use
            // up [limit]. Pinned rows are never counted.
            if (recent >= limit) break
            val key = "$machine|$path"
            // A folder that is already pinned, or already added from a newer chat, adds no row and
            // does not count toward [limit].
            if (seen.add(key)) {
                // The host from [hostOf] wins. The chat's own host is used only when [hostOf]
                // returns null.
                out.add(Folder(machine, path, hostOf(machine) ?: s.host, pinned = false))
                recent++
            }
        }
        return out
    }

    /** Top chats search, most recent first (title OR path, case-insensitive). */
    fun chats(chats: Collection<SessionInfo>, query: String, limit: Int = 40): List<SessionInfo> {
        // A blank or whitespace-only query matches every chat, giving the [limit] most recent.
        val q = query.trim().lowercase()
        return chats
            .sortedByDescending { it.lastActivityAt }
            .filter {
                q.isEmpty() ||
                    it.title.lowercase().contains(q) ||
                    (it.path?.lowercase()?.contains(q) == true)
            }
            .take(limit)
    }
}
