/*
 * Handles viewer key presses: Space toggles playback, and Left and Right move the pager one target
 * back or forward through go.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import kotlinx.coroutines.CoroutineScope

/**
 * 媒体页键位：空格=播放/暂停，←/→=翻页至前/后一个媒体（至少两个目标时）。
 * 仅 KeyDown 消费。返回是否已消费。
 */
internal class KeyNavigationHandler(
    private val page: ViewerPage,
    private val targets: List<FileTarget>,
    private val pager: PagerState,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
 override fun invoke(e: KeyEvent): Boolean {
 // Key-up and other event types return false, so only the press is consumed.
 if (e.type!= KeyEventType.KeyDown) return false
 if (e.key == Key.Spacebar) {
 // If the page has no toggle set, Space stays unconsumed.
 val toggle = page.toggle ?: return false
 toggle()
 return true
}
 // With an empty or single-target list, arrow keys are left unconsumed.
 if (targets.size < 2) return false
 val key = e.key
 if (key == Key.DirectionLeft) {
 pager.go(targets, scope, -1)
return true
}
 if (key == Key.DirectionRight) {
 pager.go(targets, scope, 1)
return true
}
 return false
}
}
