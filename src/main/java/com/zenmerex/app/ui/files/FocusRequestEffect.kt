/*
 * Requests focus for the viewer when run and ignores any Throwable that the request throws.
 */
package com.zenmerex.app.ui.files

import androidx.compose.ui.focus.FocusRequester

/**
 * 将焦点交给媒体查看器，让方向键等 onKeyEvent 能直接接收。请求焦点失败时吞掉异常。
 */
internal class FocusRequestEffect(
    private val focus: FocusRequester,
) {
 fun run() {
 try {
 focus.requestFocus()
} catch (e: Throwable) {}
}
}
