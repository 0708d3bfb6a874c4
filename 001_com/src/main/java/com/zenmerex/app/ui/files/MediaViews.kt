package com.zenmerex.app.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.MessageAction

val LocalPresentedMedia = staticCompositionLocalOf<PresentedMedia?> { null }

private val AttachmentsMax = 420.dp

/** Сколько байтов грузить для обложки видео: 20 МБ. */
const val VIDEO_COVER_FETCH_MAX = 20L * 1024 * 1024

/**
 * Hands [target] to the viewer in [LocalPresentedMedia] from a disposable effect keyed on the
 * viewer, the target's media and [ready]; [valid] is always read at its latest value.
 */
@Composable
private fun PresentMedia(target: FileTarget?, ready: Boolean, valid: () -> Boolean = { true }) {
    val presented = LocalPresentedMedia.current
    // Valid is read through this state, so a new lambda on recomposition doesn't restart the
    // effect or present the media again.
    val liveValid by rememberUpdatedState(valid)
    val media = target?.media
    DisposableEffect(presented, media, ready) {
        presentMedia(presented, target, target?.media, ready) { liveValid() }
        // This uses the target from the run that presented it, so a key change withdraws the old
        // media before the next run presents.
        onDispose { withdrawMedia(presented, target?.media) }
    }
}

/** Menu for [target] built from [rememberFileMenus]; empty when [target] is null. */
@Composable
fun rememberFileMenu(target: FileTarget?): () -> List<MessageAction> {
    val menus = rememberFileMenus()
    // Keyed on target and menus, so callers keep the same lambda until either changes; the list is
    // rebuilt on each call.
    return remember(target, menus) { { if (target == null) emptyList() else menus.of(target) } }
}

@Composable
fun rememberFileMenus(): FileMenus {
    val save = LocalSaveFile.current
    val forward = LocalForwardFile.current
    val saves = LocalChatSaves.current
    val revealer = rememberRevealer()
    // FileMenus is rebuilt only when one of the four inputs changes.
    return remember(save, forward, saves, revealer) { FileMenus(save, forward, saves, revealer) }
}

/** Пункт «Показать в проводнике» для [target]. */
internal fun revealAction(r: Revealer, target: FileTarget): MessageAction =
    MessageAction(label = "Показать в проводнике", icon = Icons.Outlined.FolderOpen) { r.reveal(target) }

/**
 * [revealAction] behind remember; null without a revealer or a target. The list is empty while
 * the revealer has no file for [target].
 */
@Composable
private fun rememberRevealMenu(target: FileTarget?): (() -> List<MessageAction>)? {
    val revealer = rememberRevealer() ?: return null
    if (target == null) return null
    return remember(target, revealer) {
        { listOfNotNull(if (revealer.fileFor(target) != null) revealAction(revealer, target) else null) }
    }
}
