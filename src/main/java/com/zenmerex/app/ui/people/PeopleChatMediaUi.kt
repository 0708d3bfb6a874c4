package com.zenmerex.app.ui.people

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.files.ViewerOpen
import kotlinx.coroutines.Job

/**
 * Transient media-viewer UI state for the DM chat screen: the preview +
 * decrypted blobs, the opener lock, the tab placement, the gallery scan
 * trigger + generation and its one-shot jump target.
 */
@Stable
class PeopleChatMediaUi {
    /** tray / group-media preview. */
    var viewer by mutableStateOf<ViewerOpen?>(null)

    /** decrypted photo + video blobs for the viewer. */
    var viewerBlobs by mutableStateOf<Map<String, String>>(emptyMap())

    /** id whose open/download is in flight. */
    var opening by mutableStateOf<String?>(null)

    /** a shared file failed to open inline. */
    var sharedError by mutableStateOf<String?>(null)

    /** whether the scrolling title + tab strip replaced the top bar. */
    var tabsAtTop by mutableStateOf(false)

    /** Bumped to re-run the gallery scan. */
    var scanRound by mutableIntStateOf(0)

    /** Replaced to force a gallery re-enumeration. */
    var galleryGeneration by mutableStateOf<Any>(Any())

    /** The in-flight gallery enumeration. */
    var galleryJob by mutableStateOf<Job?>(null)

    /** One-shot: id to bring into view in the full list. */
    var jumpTo by mutableStateOf<String?>(null)

    /** true while the loaded timeline is being searched. */
    var seeking by mutableStateOf(false)
}
