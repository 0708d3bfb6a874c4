/*
 * On video page disposal, detaches the page's playback toggle and, unless the engine was handed
 * off, releases the engine, its media focus and the held lease.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.video.VideoEngine

import kotlin.Pair

/** 视频页卸载：摘除播放切换；未移交时释放自身引擎、[MediaFocus] 占用与持有的租约。 */
internal class VideoPageDisposer(
    private val page: ViewerPage,
    private val engine: VideoEngine,
    private val handed: MutableState<Boolean>,
    private val held: Pair<VideoEngine, MediaLease?>,
): DisposableEffectResult {
 override fun dispose() {
 page.toggle = null
 // When handed is true, another owner keeps the engine, so nothing is released here.
 if (!handed.value) {
 engine.release()
 MediaFocus.release(engine)
 runCatching { held.second?.close() }
}
}
}
