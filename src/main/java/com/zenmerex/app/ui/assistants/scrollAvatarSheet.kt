package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** Scrolls the sheet to [y], remembering where the jump landed. */
internal suspend fun scrollAvatarSheet(
    scroll: ScrollState,
    y: Int,
    jumping: MutableState<Boolean>,
    landed: MutableState<Int>,
) {
    jumping.value = true
    try {
        scroll.animateScrollTo(y)
    } finally {
        // Runs even if the animation is cancelled, recording the real offset so jumping never
        // stays true.
        landed.value = scroll.value
        jumping.value = false
    }
}
