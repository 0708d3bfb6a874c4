package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Плеер-заглушка для видео, которое не открылось: ничего не делает и отдаёт причину в состоянии. */
class UnplayableVideo(why: String) : VideoEngine {
    /**
     * The state never changes after construction, and every control call, release included, leaves
     * it as is.
     */
    override val state: StateFlow<VideoState> = MutableStateFlow(
        VideoState(error = why),
    )

    override fun play() { }
    override fun pause() { }
    override fun seekTo(ms: Long) { }
    override fun setVolume(volume: Float) { }
    override fun setLooping(looping: Boolean) { }
    override fun release() { }
}
