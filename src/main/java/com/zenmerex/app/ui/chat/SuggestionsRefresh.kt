/*
 * Waits 150 ms, then fetches the project's file list through the controller's client. It keeps up
 * to eight matching paths and writes them to the controller's suggestions.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.delay

/** Loads the project files matching [q] and publishes them as `@` suggestions. */
private class SuggestionsRefresh(
    private val controller: ChatController,
    private val machineId: String,
    private val root: String,
    private val q: String,
) {
    suspend operator fun invoke() {
        delay(150) // keystroke debounce
        // If the fetch throws, the call ends and the current suggestions stay as they were.
        val files = runCatching { controller.client.projectFiles(machineId, root) }
            .getOrElse { return }
        // An empty query skips filtering and sorting and keeps the first eight files in list
        // order.
        val top = if (q.isEmpty()) files.take(8) else files
            .asSequence()
            .filter { matchesQuery(q, it) }
            // file name prefix matches first, then shorter paths.
            .sortedWith(FileLengthTieOrder(FileNamePrefixOrder(q)))
            .take(8)
            .toList()
        // For example, "src/app/Main.kt" gives label "Main.kt", detail "src/app" and value
        // "@src/app/Main.kt ". A top-level path gets a null detail.
        controller._suggestions.value = top.map { rel ->
            ChatController.Suggestion(
                label = rel.substringAfterLast('/'),
                detail = rel.substringBeforeLast('/', "").takeIf { it.isNotBlank() },
                value = "@$rel ",
            )
        }
    }

    private fun matchesQuery(query: String, name: String): Boolean =
        name.lowercase().contains(query)
}
