package com.zenmerex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension
import java.awt.Frame

import kotlinx.coroutines.delay

/**
 * Prepares the main window: minimum size, restore, icons and journal. With our own title bar it
 * waits until the window is displayable, installs the frame and turns the custom title bar off
 * in the preferences if that fails.
 */
internal suspend fun FrameWindowScope.setUpFrameWindow(
    ownFrame: Boolean,
    hits: TitleBarHitTest,
    container: DesktopContainer,
    frameDelegate: MutableState<Frame?>,
    framedDelegate: MutableState<Boolean>,
) {
    window.minimumSize = Dimension(720, 520)
    frameDelegate.value = window
    WindowRestore.install(window)
    WindowIcons.install(window)
    WindowJournal.install(window, "main")
    if (!ownFrame) return
    // Polls every 50 ms with no upper bound; WindowFrame.install runs only once the window is
    // displayable.
    while (!window.isDisplayable) delay(50L)
    framedDelegate.value = WindowFrame.install(window, hits, "main")
    // A failed install also clears the customTitleBar preference, not only this window's framed
    // state.
    if (!framedDelegate.value) container.desktopPrefs.customTitleBar = false
}
