package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk
import kotlinx.coroutines.flow.first

/** Count the round only once it is real, not at the tap. */
internal suspend fun LiveTalks.noteTalkAchievement(live: LiveTalks.Live) {
    // Earlier phases are skipped. If neither phase comes, this waits until cancelled.
    live.talk.phase.first {
        it == MachineTalk.Phase.Thinking || it == MachineTalk.Phase.Speaking
    }
    client.noteAchievement("talk", live.sessionId)
}
