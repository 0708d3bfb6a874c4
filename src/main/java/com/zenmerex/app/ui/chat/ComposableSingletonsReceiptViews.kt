package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/**
 * Composable singletons for [ReceiptViews].
 */
internal object `ComposableSingletons$ReceiptViewsKt` {
  /**
   * Captures no state, so one shared instance serves every call; the RowScope receiver fits a
   * row-based content slot.
   */
  internal val `lambda$-1822318188`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Открыть задачу")
  }

  internal val `lambda$2047514909`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Открыть в Коннектоме")
  }
}
