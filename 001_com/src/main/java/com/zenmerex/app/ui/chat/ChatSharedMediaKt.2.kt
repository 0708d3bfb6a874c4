package com.zenmerex.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Gif
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.platform.onSecondaryClick

/**
 * The when has no else branch, so adding a SharedMediaTab value fails to compile until it gets a
 * title here.
 */
private fun emptyTitle(tab: SharedMediaTab): String = when (tab) {
    SharedMediaTab.Media -> "Нет фото и видео"
    SharedMediaTab.Files -> "Нет файлов"
    SharedMediaTab.Music -> "Нет музыки"
    SharedMediaTab.Voice -> "Нет голосовых"
    SharedMediaTab.Links -> "Нет ссылок"
    SharedMediaTab.Gif -> "Нет GIF"
}

/**
 * Exhaustive like emptyTitle: a new tab must also be given an icon.
 */
private fun emptyIcon(tab: SharedMediaTab): ImageVector = when (tab) {
    SharedMediaTab.Media -> Icons.Outlined.PhotoLibrary
    SharedMediaTab.Files -> Icons.Outlined.Description
    SharedMediaTab.Music -> Icons.Outlined.MusicNote
    SharedMediaTab.Voice -> Icons.Outlined.Mic
    SharedMediaTab.Links -> Icons.Outlined.Link
    SharedMediaTab.Gif -> Icons.Outlined.Gif
}

/** Wraps a media-panel entry [e] with the message actions context menu. Long-press and
 *  right-click open the menu; primary click calls [onClick], or opens the menu when it is null. */
@Composable
private fun EntryMenu(
    e: SharedMediaEntry,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Keyed by entry id, so when this slot shows a different entry its menu starts closed rather
    // than inheriting the previous entry's open state.
    val menu = remember(e.id) { mutableStateOf(false) }
    // Right-click is attached with [onSecondaryClick], long-press with [combinedClickable].
    Box(
        modifier
            .onSecondaryClick { menu.value = true }
            .combinedClickable(
                onClickLabel = if (onClick != null) "Открыть" else null,
                onLongClickLabel = "Действия",
                onLongClick = { menu.value = true },
                onClick = onClick ?: { menu.value = true },
            )
            .semantics(mergeDescendants = false) {
                // A non-null title always wins. Otherwise the label follows the tab, with Media
                // covered by the else branch.
                contentDescription = e.title ?: when (e.tab) {
                    SharedMediaTab.Links -> "Ссылка"
                    SharedMediaTab.Gif -> "GIF"
                    SharedMediaTab.Files -> "Файл"
                    SharedMediaTab.Music -> "Музыка"
                    SharedMediaTab.Voice -> "Голосовое сообщение"
                    else -> "Медиа"
                }
            },
    ) {
        content()
        // The entry's actions are handed over as a lambda, so actions(e) is not called while
        // composing this box.
        MessageActionsMenu(menu.value, { menu.value = false }, { actions(e) })
    }
}
