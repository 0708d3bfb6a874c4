package com.zenmerex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import kotlinx.coroutines.delay

/**
 * Sets up a conversation window when it appears: a minimum size, position restore, the
 * icon and the window journal. Where the app draws its own frame, waits until the window
 * is displayable and then installs that frame, recording whether it took.
 */
internal suspend fun FrameWindowScope.installChatWindow(
    framed: MutableState<Boolean>,
    ownFrame: Boolean,
    hits: TitleBarHitTest,
) {
    window.minimumSize = Dimension(480, 520)
    WindowRestore.install(window)
    WindowIcons.install(window)
    WindowJournal.install(window, "chat")
    // Windows without their own frame stop here, leaving framed untouched.
    if (!ownFrame) return
    // Poll every 50 ms until the window is displayable, so the frame is installed only once the
    // native window exists.
    while (!window.isDisplayable) delay(50)
    framed.value = WindowFrame.install(window, hits, "chat")
}
