package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkShot
import kotlin.jvm.internal.Ref

/** Takes a shot for the current live talk, or fails when the talk is already over. */
private class StartTalkShot(
    private val live: Ref.ObjectRef<LiveTalks.Live>,
    private val talks: LiveTalks,
) {
    /**
     * The element is read once, at call time; null gives a Failed shot instead of an exception.
     */
    suspend operator fun invoke(): TalkShot =
        live.element?.let { node -> talks.shotForNode(node) }
            ?: TalkShot.Failed("разговор уже закончился")
}
