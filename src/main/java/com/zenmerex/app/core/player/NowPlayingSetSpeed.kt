package com.zenmerex.app.core.player

import kotlinx.coroutines.CoroutineScope

/** 设倍速：作用于当前类型对应的引擎（无引擎则不做）。 */
internal fun nowPlayingSetSpeed(scope: CoroutineScope, kind: PlayKind, x: Float) {
  // 引擎抛出的异常被吞掉，不向外传播。
  runCatching { NowPlaying.engineOf(kind)?.setSpeed(x) }
}
