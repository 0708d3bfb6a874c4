package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.ui.OnGlass

/**
 * Per-chat file layer — what a single conversation needs to open, view and save
 * files, kept in one place:
 *   • file-open context provided to the whole subtree,
 *   • a full-screen [FileViewer] for opening files,
 *   • background saving ([ChatSaves] + [ChatSavesHost]).
 *
 * Usage: wrap the screen's content —
 *   `ChatFileHost(chat, prefs, fileCtx, onNotice = ...) { <the content> }`
 */
@Composable
fun ChatFileHost(
    chat: ChatRef?,
    prefs: AppPrefs,
    context: FileContext,
    /**
     * False when this isn't the chat the screen shows. The viewer, the saving host
     * and the provided callbacks are inactive then; the content still renders.
     */
    enabled: Boolean = true,
    /** Where saving notices are shown. */
    onNotice: (String) -> Unit,
    /**
     * Looks a target up in the chat's gallery: the list and the target's index in it.
     * Used for a tapped target with no neighborhood that is neither an image nor a video.
     */
    chatGallery: ((FileTarget) -> Pair<List<FileTarget>, Int>?)? = null,
    content: @Composable () -> Unit,
) {
    // One viewer for the whole screen; [ViewerOpen] carries the targets and a start index.
    val gallery = remember(chat, prefs) { mutableStateOf<ViewerOpen?>(null) }

    // Where set, the viewer is shown through it instead of over this screen.
    val elsewhere = LocalViewerElsewhere.current

    // Provided to the subtree both as the chat's saves and as the saved-copies source.
    val saves = remember(chat, prefs) { ChatSaves(SavedFiles.of(prefs)) }

    // A disabled host must not settle the in-flight saves of a live host, so the
    // saving host only runs while enabled.
    EnabledChatSaves(saves, enabled, onNotice)

    // Going inactive closes the viewer, so it doesn't pop up again when active.
    LaunchedEffect(enabled) { if (!enabled) gallery.value = null }

    CompositionLocalProvider(
        LocalFileContext provides context,
        // A tapped file opens in the viewer on its own.
        LocalOpenFile provides { t ->
            if (enabled) {
                // Targets with a neighborhood, images and videos pass through unchanged. A missing
                // lookup or an index outside the list, e.g. 5 in a list of 3, falls back to the
                // tapped target.
                val resolved = t.takeIf { it.from != null || it.kind == FileKind.Image || it.kind == FileKind.Video }
                    // No neighborhood and not a picture: take the entry from the chat's gallery.
                    ?: chatGallery?.invoke(t)?.let { (all, idx) -> all.getOrNull(idx) }
                    ?: t
                // A single tap always opens just one target, at index 0.
                gallery.value = ViewerOpen(listOf(resolved), 0)
            }
        },
        // Pictures open the viewer swiping through the given neighborhood.
        LocalOpenGallery provides { all, i ->
            if (enabled) gallery.value = ViewerOpen(all, i)
        },
        LocalChatSaves provides saves,
        LocalSavedCopies provides saves,
        LocalChatGallery provides chatGallery,
        // A save that is already running only gives a notice.
        LocalSaveFile provides { t ->
            if (enabled && !saves.ask(t, askWhere = false)) onNotice("Уже сохраняю «${t.name}»…")
        },
    ) {
        content()
        // The LaunchedEffect clears gallery only after this composition, so this check keeps the
        // viewer hidden in the frame where enabled turns false.
        if (enabled) {
            // The viewer renders whatever targets its ViewerOpen carries.
            gallery.value?.let { open ->
                key(open) {
                    val away = elsewhere
                    if (away != null) ViewerElsewhereShown(away, open) { gallery.value = null }
                    else
                        OnGlass {
                            // key(open) gives every new ViewerOpen a fresh viewer, so its state
                            // starts again from open.start.
                            FileViewer(
                                targets = open.targets, start = open.start,
                                onClose = { gallery.value = null },
                            )
                        }
                }
            }
        }
    }
}

/**
 * Show the viewer through [to], closed when the viewer closes.
 * A new [open] closes the shown window and shows a new one.
 */
@Composable
private fun ViewerElsewhereShown(
    to: ViewerElsewhere, open: ViewerOpen, onClose: () -> Unit,
) {
    // The window is launched with the composition locals of this place.
    val locals = currentCompositionLocalContext
    // The effect below is keyed only on to and open, so it reads the latest onClose through this
    // state rather than a stale one.
    val closeState = rememberUpdatedState(onClose)
    // A new open or target disposes the shown window before showing the next, so only one window
    // is up at a time.
    DisposableEffect(to, open) {
        val away = to.show(open, locals) { closeState.value() }
        // Called on any dispose: a new open, the viewer being closed here, or the host going
        // disabled.
        onDispose { away() }
    }
}

/**
 * Runs the saving host only while [enabled]: a disabled host's dispose would settle
 * the saves a live host is still collecting.
 */
@Composable
fun EnabledChatSaves(saves: ChatSaves, enabled: Boolean, onNotice: (String) -> Unit) {
    // Turning disabled counts as leaving, as does a new saves instance. Each runs the dispose
    // below for the saves it held.
    if (enabled) {
        // On leaving, finish every save that is still asked.
        DisposableEffect(saves) { onDispose { saves.asked.toList().forEach { saves.finished(it) } } }
        ChatSavesHost(saves, onNotice)
    }
}
