package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.video.TranscribeAt

/** Shows the attached round video [d]; the modifier and transcription position are ignored. */
private class LocalRoundItem(
    private val d: AttachmentDraft,
) {
    /**
     * Both arguments are ignored, so every call shows the same file and name whatever modifier or
     * position is passed.
     */
    @Composable
    operator fun invoke(unused: Modifier, at: TranscribeAt) =
        LocalRound(d.file, d.name)
}
