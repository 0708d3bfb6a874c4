/*
 * Holds the chat panel's composer and sheet flags as Compose snapshot state, so any composable
 * that reads a property recomposes when it is assigned; the class has no logic and ties no flag to
 * another.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.video.VideoQuality

/**
 * Composer and sheet UI state for the chat panel, held in one place.
 */
@Stable
class PeopleChatSheetUi(videoQuality: VideoQuality) {
    var pickingFiles by mutableStateOf(false)
    /**
     * The constructor argument only sets the starting quality, and later assignments replace it.
     */
    var videoQuality: VideoQuality by mutableStateOf(videoQuality)
    var dropHover: FileDrop.State? by mutableStateOf(null)
    var attachOpen by mutableStateOf(false)
    var playOpen by mutableStateOf(false)
    var roundOn by mutableStateOf(false)
    var recordedMs by mutableStateOf(0L)
    var levels by mutableStateOf<List<Float>>(emptyList())
    var askingDrop by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    var confirmDelete by mutableStateOf(false)
    var confirmBlock by mutableStateOf(false)
    var actionError by mutableStateOf<String?>(null)
}
