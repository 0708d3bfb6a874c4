/*
 * On disposal, closes each page's lease and nulls it, so a second dispose finds nothing to close.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult

/** 卸载时关闭各页持有的租约并清空引用。 */
internal class ReleaseLeases(
    private val pages: List<ViewerPage>,
): DisposableEffectResult {
 override fun dispose() {
 for (p in pages) { p.lease?.close(); p.lease = null}
}
}
